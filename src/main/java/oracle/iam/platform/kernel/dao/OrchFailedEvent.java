package oracle.iam.platform.kernel.dao;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A failed handler to run for a failed event of a process (event id 0 when the process itself
 * failed as a change), with its status and the response that answered it.
 */
@Entity
@Table(name = "ORCH_FAILED_EVENT")
public class OrchFailedEvent implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ORCH_SEQ")
	@Column(name = "ID")
	private Long id;

	/**
	 * A plain column, not a relation, so these rows are not cascaded with the process.
	 */
	@Column(name = "PROCESS_ID")
	private long processId;

	/**
	 * 0 when the record belongs to the process itself rather than to one of its events.
	 */
	@Column(name = "EVENT_ID")
	private long eventId;

	@Column(name = "NAME")
	private String name;

	@Column(name = "STATUS")
	private String status;

	@Column(name = "RESPONSE")
	private String response;

	public OrchFailedEvent() {
	}

	/**
	 * Package-private; records are created only through the DAO.
	 */
	OrchFailedEvent(long processId, long eventId, String name, String status) {
		this.processId = processId;
		this.eventId = eventId;
		this.name = name;
		this.status = status;
	}

	public long getId() {
		return id == null ? 0 : id;
	}

	public long getEventId() {
		return eventId;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Package-private, so the status changes only through the DAO.
	 */
	void setStatus(String status) {
		this.status = status;
	}

	public String getResponse() {
		return response;
	}

	void setResponse(String response) {
		this.response = response;
	}
}
