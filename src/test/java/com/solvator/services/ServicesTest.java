/*
 * Tests the service layer under Robolectric against the vendor server, which a @Before step starts
 * through TestSupport.server. It covers event reporting, A/B-test user data with its cache, the
 * decor gallery, the Ajax retry and error paths, large uploads and SearchSource parsing. The
 * recorder turns every Ajax outcome into a short string in calls, so a test waits for a number of
 * entries and then compares the whole sequence. waitFor advances the main looper while it waits,
 * in case the callbacks are posted there.
 */
package com.solvator.services;

import static com.solvator.petmatchapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.solvator.petmatchapp.TestSupport;
import com.solvator.petmatchapp.model.GalleryPhotos;
import com.solvator.services.api.SFApi;
import com.solvator.services.api.http.Ajax;
import com.solvator.services.api.http.AjaxCallback;
import com.solvator.services.api.types.SearchSource;
import com.solvator.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private VendorServer server;
	/**
	 * JUnit creates a new instance for each test, so calls starts empty every time.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final AjaxCallback recorder = new AjaxCallback() {
		@Override
		public void success(String response) {
			// The prefix "success " is eight characters long, which is why tests read the body
			// with substring(8).
			calls.add("success " + response.trim());
		}

		@Override
		public void error(String error, int code) {
			calls.add("error " + code);
		}

		@Override
		public void timeout(int attempt) {
			calls.add("timeout " + attempt);
		}

		@Override
		public void retry(int attempt) {
			calls.add("retry " + attempt);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = TestSupport.server();
	}

	@Test
	public void reportedEventReachesTheServerAsJson() throws Exception {
		// The arguments come out as the JSON fields resultsCount, action, label and value1; the
		// null arguments arrive as JSON nulls, checked here for value3.
		SFApi.getInstance().getReportService().reportActionEvent(3, "Report test", "tap", "s-1", "p-2", null, null);
		// The report reaches the server in the background, so the test polls first and then parses
		// the first matching event.
		waitFor(() -> server.reportedEvents().stream().anyMatch(e -> e.contains("Report test")));
		String event = server.reportedEvents().stream().filter(e -> e.contains("Report test")).findFirst().get();
		JSONObject json = new JSONObject(event);
		assertEquals(3, json.getInt("resultsCount"));
		assertEquals("tap", json.getString("action"));
		assertEquals("s-1", json.getString("label"));
		assertEquals("p-2", json.getString("value1"));
		assertTrue(json.isNull("value3"));
	}

	@Test
	public void abTestDataIsFetchedCachedAndReadAfterARestart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DecorABTestServiceImpl service = new DecorABTestServiceImpl(context, "user-42");
		// A new service holds no data until updateUserData has fetched it.
		assertNull(service.getUserData());
		service.updateUserData();
		waitFor(() -> service.getUserData() != null);
		assertEquals("user-42", service.getUserData().getUserId());
		String group = service.getUserData().getGroup();
		assertTrue(group.equals("control") || group.equals("variant"));

		// A second instance for the same user has the group at once, without an update call, so
		// the first one must have stored it through the context.
		DecorABTestServiceImpl restarted = new DecorABTestServiceImpl(context, "user-42");
		assertEquals(group, restarted.getUserData().getGroup());
	}

	@Test
	public void decorGalleryListsItsImages() throws Exception {
		SFApi.getInstance().getGalleryService().getDecorGallery(recorder);
		waitFor(() -> !calls.isEmpty());
		// Drops "success " and parses the rest of the body as GalleryPhotos.
		List<String> photos = new Gson().fromJson(calls.get(0).substring(8), GalleryPhotos.class).getPhotos();
		assertEquals(3, photos.size());
		assertTrue(photos.contains("http://www.app-vendor.example/images/decor/sofa.jpg"));
	}

	@Test
	public void timedOutRequestIsRetriedThreeTimesOtherFailuresAtOnce() throws Exception {
		// Nothing listens on port 1: each attempt fails as a timeout does.
		Ajax.get("http://localhost:1/", recorder);
		// Each of the three attempts reports "timeout n". Attempts 2 and 3 are first announced
		// with "retry n", and after the third the callback gets error -999, six calls in all.
		waitFor(() -> calls.size() == 6);
		assertEquals("[timeout 1, retry 2, timeout 2, retry 3, timeout 3, error -999]", calls.toString());

		calls.clear();
		// postImage follows the same rule of three attempts.
		Ajax.postImage("http://localhost:1/", "image.jpg", new byte[] { 1 }, recorder);
		waitFor(() -> calls.size() == 6);
		assertEquals("[timeout 1, retry 2, timeout 2, retry 3, timeout 3, error -999]", calls.toString());

		calls.clear();
		// A 404 is not retried: one error arrives, and two more seconds of looper time confirm
		// that no retry follows.
		Ajax.get("http://www.app-vendor.example/no/such/service", recorder);
		waitFor(() -> !calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[error 404]", calls.toString());

		calls.clear();
		Ajax.postImage("http://www.app-vendor.example/no/such/service", "image.jpg", new byte[] { 1 }, recorder);
		waitFor(() -> !calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[error 404]", calls.toString());
	}

	@Test
	public void largeImageIsUploadedWholeAndFinishedRequestsLeaveTheirThreadAlone() throws Exception {
		// Port 0 lets the system choose a free port. The handler replies with the length of the
		// body it received.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		receiver.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = String.valueOf(body.length).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		receiver.start();
		ExecutorService thread = Executors.newSingleThreadExecutor();
		// AsyncTasks now run on this single thread, so a task queued later on it runs on the same
		// thread the requests used.
		ShadowPausedAsyncTask.overrideExecutor(thread);
		try {
			String url = "http://localhost:" + receiver.getAddress().getPort() + "/";
			Ajax.get(url, recorder);
			waitFor(() -> calls.size() == 1);
			// 1536 x 1024 is 1,572,864 bytes.
			byte[] image = new byte[1536 * 1024];
			Ajax.postImage(url, "image.jpg", image, recorder);
			waitFor(() -> calls.size() == 2);
			// The multipart body holds the whole image and its headers.
			assertTrue(Integer.parseInt(calls.get(1).substring(8)) > image.length);

			// The next task on the same thread outlasts both requests' five-second timeouts.
			boolean interrupted = thread.submit(() -> {
				try {
					Thread.sleep(5500);
					return false;
				} catch (InterruptedException e) {
					return true;
				}
			}).get();
			assertFalse(interrupted);
		} finally {
			// Runs even when an assertion fails, so the port and the thread are always released.
			receiver.stop(0);
			thread.shutdown();
		}
	}

	@Test
	public void searchSourceParsesOnlyItsLowercaseNames() {
		// parse accepts lowercase names and the output of toString. Uppercase input and null both
		// give null rather than an exception.
		assertEquals(SearchSource.GALLERY, SearchSource.parse("gallery"));
		assertEquals(SearchSource.WEB, SearchSource.parse(SearchSource.WEB.toString()));
		assertNull(SearchSource.parse("GALLERY"));
		assertNull(SearchSource.parse(null));
	}
}
