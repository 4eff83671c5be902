/*
 * A handler fills this mutable holder. Veto and restart start false, and both change lists start
 * null. Warnings starts as an empty list.
 */
package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a preprocess or postprocess handler reports: warnings, a veto, a restart with the
 * orchestration to restart with, and changes that run as child processes.
 */
public class EventResult implements Serializable {

	private boolean veto;

	private boolean restart;

	/**
	 * This is set apart from restart, and nothing in this class ties the two together.
	 */
	private Orchestration restartOrchestration;

	/**
	 * It has no setter: getWarnings returns this live list, so callers add warnings to it directly
	 * and it is never null.
	 */
	private final List<String> warnings = new ArrayList<String>();

	/**
	 * This stays null, not empty, until it is set, so readers must check for null before
	 * iterating.
	 */
	private List<Orchestration> immediateChanges;

	private List<Orchestration> deferredChanges;

	public boolean isVeto() {
		return veto;
	}

	public void setVeto(boolean veto) {
		this.veto = veto;
	}

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	public Orchestration getRestartOrchestration() {
		return restartOrchestration;
	}

	public void setRestartOrchestration(Orchestration restartOrchestration) {
		this.restartOrchestration = restartOrchestration;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public List<Orchestration> getImmediateChanges() {
		return immediateChanges;
	}

	public void setImmediateChanges(List<Orchestration> immediateChanges) {
		this.immediateChanges = immediateChanges;
	}

	public List<Orchestration> getDeferredChanges() {
		return deferredChanges;
	}

	public void setDeferredChanges(List<Orchestration> deferredChanges) {
		this.deferredChanges = deferredChanges;
	}
}
