/*
 * Base class for the units of work a Scenario runs. Each step keeps a reference to its Scenario
 * and a State. finish acts only while that State is ACTIVE, and it moves the step to SUCCESS or
 * FAILURE. Subclasses supply start, onStop and onReset. Finishing calls onStop and then passes the
 * given follow-up steps to a ScenarioRunnable on the scenario's main executor. Service access goes
 * through the scenario: bind reuses a connected ScenarioService or binds to it, and unbind defers
 * to the scenario. Helpers check connectivity, show SDK error toasts and open the loading screen.
 */
package com.lanmezo.universal.scenario;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.call.AppContext;
import app.call.Universal;
import app.scenario.ScenarioRunnable;
import app.session.state.UsecaseBuilder;
import app.util.Logger2;

import com.lanmezo.universal.ui.UniversalLoadingActivity;

import io.xoi.visionlive.R;

import net.midanex.sdk.Rtcc;

public abstract class Step {
	public static final Logger2 LOG2 = Logger2.create("Step", "Step");
	
	public Scenario scenario;
	public final String description = this.getClass().getName() + "@" + Integer.toHexString(this.hashCode());
	/**
	 * finish ignores every call until something sets this field to ACTIVE.
	 */
	public State state = State.IDLE;
	
	public abstract void start(Scenario scenario);
	public abstract void onStop();
	public abstract void onReset();

	public void onServiceConnected(ScenarioService svc){}
	public void onUnbound(){}

	/**
	 * With no scenario nothing happens. If the scenario already holds a service, this step's
	 * onServiceConnected runs at once. Otherwise the app context binds with BIND_AUTO_CREATE, and
	 * the scenario's serviceConnection receives the result.
	 */
	public final void bind() {
		LOG2.debug("bindService(%s)", description);
		final Scenario scenario = this.scenario;
		if(scenario == null) {
			return;
		}
		
		if(scenario.service != null) {
			onServiceConnected(scenario.service);
		} else if(scenario.service != null) {
			Step current = scenario.steps.peek();
			if(current != null && current.state == State.ACTIVE) {
				current.onServiceConnected(scenario.service);
			}
		} else {
			Universal.instance.appContext.bindService(new Intent(Universal.instance.appContext, ScenarioService.class), scenario.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Logs the message under the logger's tag, then fails with no follow-up steps.
	 */
	public final void failWithMessage(String msg)  { 
		if(LOG2.errorEnabled) {
			Log.e(LOG2.tag, msg);
		}
		LOG2.error("failure(%s)", description);
		finish(false);
	}
	
	public final void failWith(final Step...queue)  { 
		LOG2.error("failure(%s)", description);
		finish(false, queue);
	}
	
	public final void succeed(final Step...queue)  {
		LOG2.debug("success(%s)", description);
		finish(true, queue);
	}

	/**
	 * Setting SUCCESS or FAILURE first makes later calls return early, so each activation finishes
	 * at most once. The state event is posted before onStop, and the queue is then handed to the
	 * main executor.
	 */
	public final void finish(boolean success, final Step...queue) {
		if(state != State.ACTIVE) {
			return;
		}
		setState(success ? State.SUCCESS : State.FAILURE);
		LOG2.debug("onUnbind(%s)", description);
		onStop();
		final Scenario scenario = this.scenario;
		if(scenario != null)
			scenario.mainExecutor.execute(new ScenarioRunnable(scenario, queue));
	}

	/**
	 * Unbinds only when the scenario holds a service, then finishes as a failure with an empty
	 * queue.
	 */
	public void cancel() {
		final Scenario scenario = this.scenario;
		boolean serviceRegistered = scenario != null && scenario.service != null;
		if(serviceRegistered) {
			unbind();
		}
		finish(false);
	}
	
	public boolean isNetworkAvailable() {
 		ConnectivityManager connectivityManager = (ConnectivityManager) Universal.instance.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
 		// getActiveNetworkInfo can return null when no network is active, which counts as
 		// unavailable here.
 		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
 		boolean networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
 		// Shows the network error toast, so callers only need to react to false.
 		if(!networkAvailable) {
 			showError(Rtcc.Error.NETWORK_ERROR);
 			return false;
 		}
 		return true;
 	}
	
 	public void showLoading() {
 		UniversalLoadingActivity.startLoadingActivity(Universal.instance.appContext);
	}

	/**
	 * Ordinals other than the three handled show nothing.
	 */
	public void showError(Rtcc.Error error) {
		// Rtcc.Error constants are told apart by their declaration order
		switch (error.ordinal()) {
			case 2:
				AppContext.showToast(Universal.instance.appContext, 1, R.string.universal_connection_error_unavailable);
				break;
			case 1: {
				Context context = Universal.instance.appContext;
				try {
					String message = context.getString(R.string.universal_connection_error_authentication, 0);
					if (!TextUtils.isEmpty(message)) {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				} catch (Exception ignored) {
					// the message is not shown
				}
				break;
			}
			case 0: {
				Context context = Universal.instance.appContext;
				try {
					String message = context.getString(R.string.universal_connection_error_network, 0);
					if (!TextUtils.isEmpty(message)) {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				} catch (Exception ignored) {
					// the message is not shown
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Every change, including a return to IDLE, logs and then posts a StateEvent on the SDK bus
	 * after the field is updated.
	 */
	public final void setState(State state) {
		LOG2.debug("state(%s, %s)", description, state);
		this.state = state;
		Rtcc.instance().bus().post(new StateEvent(state));
	}

	/**
	 * When the scenario has no service, only this step's onUnbound runs; otherwise the scenario
	 * performs the unbind.
	 */
	public final void unbind() {
		LOG2.debug("unbindService(%s)", description);
		final Scenario scenario = this.scenario;
		if(scenario == null) {
			return;
		}
		
		if (scenario.service == null) {
			onUnbound();
		} else {
			scenario.unbind();
		}
	}

	/**
	 * Passes the connected service to its own notifier's release; does nothing when there is no
	 * scenario or service.
	 */
	public final void releaseService() {
		final Scenario scenario = this.scenario;
		if(scenario != null) {
			final ScenarioService service = scenario.service;
			if(service != null) {
				service.notifier.release(service);
			}
		}
	}
	
	public final class StateEvent {
		private StateEvent(State state) {
		}
	}
	
	public enum State {
		IDLE,
		ACTIVE,
		SUCCESS,
		FAILURE
	}
	
	public interface Provider {
		UsecaseBuilder getSession();
	}
}
