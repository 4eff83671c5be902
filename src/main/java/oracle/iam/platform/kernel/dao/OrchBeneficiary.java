/*
 * A JPA entity for one ORCH_BENEFICIARY row: the owning process is set through setProcess and
 * written as PROCESS_ID, while the user and context fields are plain string columns. Its id is
 * drawn from the ORCH_SEQ sequence that OrchProcess defines, and it is saved together with its
 * process through the cascade on that side.
 */
package oracle.iam.platform.kernel.dao;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A user that a process is for, with the type and key of the context that the process began in.
 */
@Entity
@Table(name = "ORCH_BENEFICIARY")
public class OrchBeneficiary implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ORCH_SEQ")
	@Column(name = "ID")
	private Long id;

	/**
	 * Owning side of OrchProcess.beneficiaries, so PROCESS_ID is written from this field; adding
	 * to the list without setting it would leave the link empty.
	 */
	@ManyToOne
	@JoinColumn(name = "PROCESS_ID")
	private OrchProcess process;

	@Column(name = "TARGET_USER_ID")
	private String targetUserID;

	@Column(name = "CONTEXT_TYPE")
	private String contextType;

	/**
	 * Holds the context key, and stays null when beneficiaries are recorded without context.
	 */
	@Column(name = "CONTEXT_ID")
	private String contextid;

	public void setProcess(OrchProcess process) {
		this.process = process;
	}

	public String getTargetUserID() {
		return targetUserID;
	}

	public void setTargetUserID(String targetUserID) {
		this.targetUserID = targetUserID;
	}

	public String getContextType() {
		return contextType;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	public String getContextid() {
		return contextid;
	}

	public void setContextid(String contextid) {
		this.contextid = contextid;
	}
}
