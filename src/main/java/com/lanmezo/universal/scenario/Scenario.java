/*
 * Moves a scenario through IDLE, ACTIVE and ENDED while tracking a queue of steps whose head is
 * the current step, and holds the binding to ScenarioService. Every status change is posted on the
 * Rtcc bus as a StatusEvent, and PermissionsActivity closes itself when one reports ENDED. Service
 * connect and disconnect callbacks, and unbind when nothing is bound, reach the head step only
 * while it is ACTIVE. interrupt posts all its work and start posts its step runner through
 * mainExecutor, while resume and unbind run on the calling thread.
 */
package com.lanmezo.universal.scenario;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.call.Universal;
import app.scenario.ScenarioRunnable;

import com.lanmezo.universal.ui.UniversalLoadingActivity;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.midanex.sdk.Rtcc;

import app.util.Logger2;

public class Scenario {

	public static final Logger2 LOG = Logger2.create("Scenario", "Scenario");
	public static boolean verbose = false;

	public enum State {
		IDLE, ACTIVE, ENDED
	}

	/**
	 * Posts instead of running inline, so a command submitted from the main thread still runs
	 * after the current message finishes.
	 */
	public final Executor mainExecutor = new Executor() {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable command) {
			handler.post(command);
		}
	};
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Casts to ScenarioService.LocalBinder, so this connection works only with that
			// service's in-process binder.
			service = ((ScenarioService.LocalBinder) binder).service;
			LOG.debug("onServiceConnected(%s@%s)", service.getClass().getName(), Integer.toHexString(service.hashCode()));
			final Step step = Scenario.this.steps.peek();
			if (step != null && step.state == Step.State.ACTIVE) {
				step.onServiceConnected(service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (LOG.debugEnabled) {
				Log.d(LOG.tag, "onServiceDisconnected()");
			}
			service = null;
			final Step step = Scenario.this.steps.peek();
			if (step != null && step.state == Step.State.ACTIVE) {
				step.onUnbound();
			}
		}
	};

	public State state = State.IDLE;
	public final Queue<Step> steps = new LinkedList<>();
	public ScenarioService service;

	public Scenario(Step firstStep) {
		steps.add(firstStep);
	}

	public void interrupt() {
		if (LOG.debugEnabled) {
			Log.d(LOG.tag, "interrupt()");
		}
		mainExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Reads state when the posted runnable runs, not when interrupt was called.
				switch (state) {
					case IDLE:
						setStatus(State.ENDED);
						break;
					case ACTIVE:
						final Step step = getCurrentStep();
						if (step == null) {
							setStatus(State.ENDED);
							return;
						}
						// A step that has not started or has already finished ends the scenario
						// directly; an active step is cancelled instead, and the scenario stays
						// ACTIVE here.
						switch (step.state) {
							case IDLE:
							case SUCCESS:
							case FAILURE:
								setStatus(State.ENDED);
								break;
							case ACTIVE:
								if (step.state.equals(Step.State.ACTIVE)) {
									Step.LOG2.debug("interrupt(%s)", step.description);
									step.cancel();
								}
								break;
						}
						break;
				}
			}
		});
	}

	public void resume() {
		if (LOG.debugEnabled) {
			Log.d(LOG.tag, "resume()");
		}
		final Step step = getCurrentStep();
		if (step != null && step.state.equals(Step.State.ACTIVE)) {
			Step.LOG2.debug("resume(%s)", step.description);
			step.showLoading();
		}
	}

	public void start() {
		if (LOG.debugEnabled) {
			Log.d(LOG.tag, "start()");
		}
		// Only an IDLE scenario starts, so repeated calls and calls after ENDED are ignored.
		if (state != State.IDLE) {
			return;
		}
		setStatus(State.ACTIVE);
		UniversalLoadingActivity.startLoadingActivity(Universal.instance.appContext);
		// Runs after start returns, because mainExecutor posts to the main looper.
		mainExecutor.execute(new ScenarioRunnable(this, new Step[0]));
	}

	public final void setStatus(State newState) {
		LOG.debug("status(%s)", newState);
		state = newState;
		Rtcc.instance().bus().post(new StatusEvent(newState));
		// Ending while still bound unbinds here so the connection is not left open.
		if (newState == State.ENDED && service != null) {
			if (LOG.errorEnabled) {
				Log.e(LOG.tag, "Service is still bound but scenario is now ended... Forgot to call #unbind() ?");
			}
			unbind();
		}
	}

	public Step getCurrentStep() {
		return steps.peek();
	}

	public void unbind() {
		// With nothing bound, the active head step still gets onUnbound, so steps see the same
		// callback whether or not a connection existed.
		if (service == null) {
			final Step step = steps.peek();
			if (step != null && step.state == Step.State.ACTIVE) {
				step.onUnbound();
			}
			return;
		}
		// unbindService does not call onServiceDisconnected, so service is cleared here by hand.
		Universal.instance.appContext.unbindService(serviceConnection);
		service = null;
	}

	public final class StatusEvent {
		/**
		 * Captures the owning scenario so that subscribers can tell which instance changed.
		 */
		public final Scenario scenario = Scenario.this;
		public final State status;

		public StatusEvent(State status) {
			this.status = status;
		}
	}

}
