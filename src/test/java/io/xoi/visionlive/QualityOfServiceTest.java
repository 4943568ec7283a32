/*
 * Robolectric tests of the quality-of-service check. Two tests run the check screen end to end:
 * once with the backend up and an agent registered, once with the host stopped before the run. The
 * third grades the rule classes directly by setting their public fields. The tests take the run
 * button being enabled again as the end of a run.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanmezo.extras.qos.QualityOfServiceActivity;
import com.lanmezo.universal.quality.QualityOfService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.quality.rules.CompositeRule;
import app.quality.rules.FlagRule;
import app.quality.rules.MetricRule;
import app.quality.rules.NetworkRule;
import app.quality.rules.QualityCheck;
import app.quality.rules.QualityGroup;

import host.Backend;
import host.Engine;
import host.Host;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QualityOfServiceTest {

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void homeRunsTheTestPostsTheReportAndShowsItsUrl() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.registeredAgent("Ann Smith", false);
		Activity home = Screens.launch(Screens.intentFor(null));
		home.findViewById(R.id.home_quality).performClick();
		// The check screen is launched from the intent that home's quality button started.
		QualityOfServiceActivity qos = (QualityOfServiceActivity) Screens.launch(shadowOf(home).getNextStartedActivity());

		((EditText) qos.findViewById(R.id.universal_extras_qos_api_key)).setText("key-1");
		// The typed API key goes out as the x-authorization header with the Apikey prefix.
		qos.findViewById(R.id.universal_extras_qos_run).performClick();
		Engine.await(() -> qos.runButton.isEnabled());

		// The path is a regular expression, so the dot in v1.7 is escaped.
		Backend.Exchange post = backend.last("POST", "v1\\.7/serviceQualities");
		assertEquals("Apikey key-1", post.headers.get("x-authorization"));
		JsonObject stored = backend.all("v1.7/serviceQualities").get(0);
		assertEquals("android", stored.get("device_os").getAsString());
		List<String> texts = Screens.visibleTexts(qos);
		// The screen shows the URL the backend stored and the stored network status in upper case.
		assertTrue(texts.toString(), texts.contains(stored.get("url").getAsString()));
		assertTrue(texts.toString(), texts.contains("Network: " + stored.get("network_status").getAsString().toUpperCase()));
	}

	@Test
	public void unreachableBackendStillShowsTheGradesWithoutUrl() throws Exception {
		Host.startApp();
		QualityOfServiceActivity qos = (QualityOfServiceActivity) Screens.launch(Screens.intentFor(QualityOfServiceActivity.class.getName()));
		// Stopping the host after launch leaves the backend unreachable for the run.
		Host.stop();
		qos.findViewById(R.id.universal_extras_qos_run).performClick();
		Engine.await(() -> qos.runButton.isEnabled());

		List<String> texts = Screens.visibleTexts(qos);
		assertTrue(texts.toString(), texts.contains("Call: UNDEFINED"));
		// With no report stored, the URL view stays empty while the grades still show.
		assertEquals("", qos.urlView.getText().toString());
	}

	@Test
	public void rulesGradeTheirMeasures() {
		NetworkRule network = new NetworkRule();
		network.state = QualityCheck.State.READY;
		network.platformName = "platform";
		network.networkType = QualityOfService.NetworkType.WIFI;
		// A latency of 100 ms still succeeds and 101 warns. A latency of 0 fails, as does a 2G
		// network even at a good latency of 50 ms.
		network.latencyMs = 100;
		assertEquals(QualityGroup.Status.SUCCESS, network.status());
		network.latencyMs = 101;
		assertEquals(QualityGroup.Status.WARNING, network.status());
		network.latencyMs = 0;
		assertEquals(QualityGroup.Status.FAILURE, network.status());
		network.latencyMs = 50;
		network.networkType = QualityOfService.NetworkType.MOBILE_2G;
		assertEquals(QualityGroup.Status.FAILURE, network.status());
		network.networkType = null;
		// A null network type makes checkNetwork fail on its own.
		assertEquals(QualityGroup.Status.FAILURE, network.checkNetwork());
		// Set back to 4G for the composite below.
		network.networkType = QualityOfService.NetworkType.MOBILE_4G;

		MetricRule hardware = new MetricRule();
		hardware.state = QualityCheck.State.READY;
		hardware.streamCount = 2;
		hardware.bandwidth = 1300000;
		// The memory is 1 GiB. With 2 streams and 15 fps, a bandwidth of 1,300,000 succeeds and
		// one less warns.
		hardware.memoryBytes = 1L << 30;
		hardware.frameRate = 15;
		assertEquals(QualityGroup.Status.SUCCESS, hardware.status());
		hardware.bandwidth = 1299999;
		assertEquals(QualityGroup.Status.WARNING, hardware.status());

		FlagRule camera = new FlagRule();
		camera.state = QualityCheck.State.READY;
		// A ready flag rule fails until degraded is set, which turns it into a warning.
		assertEquals(QualityGroup.Status.FAILURE, camera.status());
		camera.degraded = true;
		assertEquals(QualityGroup.Status.WARNING, camera.status());

		FlagRule failed = new FlagRule();
		failed.state = QualityCheck.State.FAILED;
		// With hardware and camera at WARNING and the network at 4G, an untouched FlagRule leaves
		// the whole at WARNING. A FlagRule in state FAILED makes it FAILURE.
		CompositeRule all = new CompositeRule(new QualityGroup(hardware, camera, network, new FlagRule()));
		all.state = QualityCheck.State.READY;
		assertEquals(QualityGroup.Status.WARNING, all.status());
		all = new CompositeRule(new QualityGroup(hardware, camera, network, failed));
		all.state = QualityCheck.State.READY;
		assertEquals(QualityGroup.Status.FAILURE, all.status());
		// The same checks without state READY give UNDEFINED.
		assertEquals(QualityGroup.Status.UNDEFINED, new CompositeRule(all.checks).status());
	}
}
