/*
 * A JPA entity for one ORCH_EVENT row, built by OrchestrationDao through the package-private
 * constructor with status NOTSTARTED and an order number counting from 0 within its process. The
 * result is kept as Java-serialized bytes in a LOB: setResult serializes at once, and getResult
 * deserializes on every call, so each read gives a fresh object. The end time is set by the DAO
 * when an event ends.
 */
package oracle.iam.platform.kernel.dao;

import java.io.Serializable;
import java.sql.Timestamp;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * An event of a process: one handler of its flow, with its status and its result, stored
 * serialized.
 */
@Entity
@Table(name = "ORCH_EVENT")
public class OrchEvent implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ORCH_SEQ")
	@Column(name = "ID")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "PROCESS_ID")
	private OrchProcess orchProcess;

	@Column(name = "NAME")
	private String name;

	@Column(name = "STAGE")
	private String stage;

	/**
	 * Holds an EventStatus name such as NOTSTARTED or FAILED, which the DAO queries compare as
	 * text.
	 */
	@Column(name = "STATUS")
	private String status;

	@Column(name = "ORDER_NO")
	private int orderNo;

	@Lob
	@Column(name = "RESULT")
	private byte[] result;

	@Column(name = "END_TIME")
	private Timestamp endTime;

	/**
	 * No-argument constructor that JPA needs to build the entity when it loads rows.
	 */
	public OrchEvent() {
	}

	OrchEvent(OrchProcess orchProcess, String name, String stage, String status, int orderNo) {
		this.orchProcess = orchProcess;
		this.name = name;
		this.stage = stage;
		this.status = status;
		this.orderNo = orderNo;
	}

	/**
	 * @return the id, or 0 while the event is not stored
	 */
	public long getId() {
		return id == null ? 0 : id;
	}

	public OrchProcess getOrchProcess() {
		return orchProcess;
	}

	public String getName() {
		return name;
	}

	public String getStage() {
		return stage;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Object getResult() {
		return OrchestrationDao.deserialize(result);
	}

	/**
	 * A null result leaves the LOB null, since serialize returns null for null.
	 */
	public void setResult(Object result) {
		this.result = OrchestrationDao.serialize(result);
	}

	void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}
}
