/*
 * A JPA entity for one ORCH_PROCESS row that owns its events and beneficiaries: both lists cascade
 * every operation, delete elements removed from them and load eagerly with the process. The
 * orchestration is kept twice, as serialized bytes that are stored and as a transient object
 * cached on the first getOrchestration call. setOrchestration keeps the two in step and copies the
 * target type and operation into columns of their own, so queries can filter on them without
 * deserializing.
 */
package oracle.iam.platform.kernel.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

/**
 * An orchestration process: the orchestration, stored serialized, with its context, its place
 * among other processes, its stage and status, and its events in flow order.
 */
@Entity
@Table(name = "ORCH_PROCESS")
public class OrchProcess implements Serializable {

	/**
	 * Defines the ORCH_SEQ sequence, step 1, from which event, beneficiary and failed-event ids
	 * are also drawn; null until persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ORCH_SEQ")
	@SequenceGenerator(name = "ORCH_SEQ", sequenceName = "ORCH_SEQ", allocationSize = 1)
	@Column(name = "ID")
	private Long id;

	/**
	 * Links to parent, bulk parent and awaited process stay 0 unless set, since a primitive long
	 * defaults to 0 and the DAO tests with greater than 0.
	 */
	@Column(name = "PARENT_PROCESS_ID")
	private long parentProcessId;

	@Column(name = "BULK_PARENT_ID")
	private long bulkParentId;

	/**
	 * A process with this set is WAITING until that process completes and
	 * triggerWaitingDependentProcess makes it ACTIVE and queues it.
	 */
	@Column(name = "DEPENDENT_PROCESS_ID")
	private long dependentProcessId;

	/**
	 * Name of a ChangeType for a child process; null on a process made through addEvents.
	 */
	@Column(name = "CHANGE_TYPE")
	private String changeType;

	@Column(name = "ENTITY_TYPE")
	private String entityType;

	@Column(name = "OPERATION")
	private String operation;

	/**
	 * Stage name as Stage.getName gives it, e.g. validate or action-failed; a new process starts
	 * in validate.
	 */
	@Column(name = "STAGE")
	private String stage;

	@Column(name = "STATUS")
	private String status;

	/**
	 * Starts at 0; updateRetryCount writes it in the database and here.
	 */
	@Column(name = "RETRY_COUNT")
	private int retryCount;

	/**
	 * Context text copied from the orchestration; updateProcessStage and updateOrchestration store
	 * it again from this field.
	 */
	@Lob
	@Column(name = "CONTEXT_VAL")
	private String contextVal;

	@Lob
	@Column(name = "ORCHESTRATION")
	private byte[] orchestration;

	/**
	 * Not mapped and not serialized, so after a load it is null until getOrchestration fills it.
	 */
	@Transient
	private transient AbstractGenericOrchestration orchestrationValue;

	/**
	 * Removing an event from this list deletes its row on commit, which is how deleteEvents works.
	 */
	@OneToMany(mappedBy = "orchProcess", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("orderNo")
	private List<OrchEvent> events = new ArrayList<OrchEvent>();

	@OneToMany(mappedBy = "process", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<OrchBeneficiary> beneficiaries = new ArrayList<OrchBeneficiary>();

	/**
	 * The boxed id is null before persist; addProcess tests it to decide whether to persist.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the id, or 0 while the process is not stored
	 */
	public long getProcessID() {
		return id == null ? 0 : id;
	}

	public long getParentProcessId() {
		return parentProcessId;
	}

	public void setParentProcessId(long parentProcessId) {
		this.parentProcessId = parentProcessId;
	}

	public void setBulkParentId(long bulkParentId) {
		this.bulkParentId = bulkParentId;
	}

	public long getDependentProcessId() {
		return dependentProcessId;
	}

	public void setDependentProcessId(long dependentProcessId) {
		this.dependentProcessId = dependentProcessId;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getOperation() {
		return operation;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getContextVal() {
		return contextVal;
	}

	public void setContextVal(String contextVal) {
		this.contextVal = contextVal;
	}

	/**
	 * Caches the first deserialization, so later calls return the same object; changing that
	 * object does not change the stored bytes until setOrchestration runs.
	 */
	public AbstractGenericOrchestration getOrchestration() {
		if (orchestrationValue == null)
			orchestrationValue = (AbstractGenericOrchestration) OrchestrationDao.deserialize(orchestration);
		return orchestrationValue;
	}

	/**
	 * Also takes the entity type and operation of the orchestration.
	 */
	public void setOrchestration(AbstractGenericOrchestration orchestration) {
		// Serializing first means an orchestration that cannot be serialized throws
		// IllegalArgumentException before any field changes.
		this.orchestration = OrchestrationDao.serialize(orchestration);
		this.orchestrationValue = orchestration;
		// Entity type and operation are set nowhere else in this class, so they follow the last
		// orchestration given here.
		this.entityType = orchestration.getTarget().getType();
		this.operation = orchestration.getOperation();
	}

	/**
	 * Returns the live list; changes to it are saved with the process through the cascade.
	 */
	public List<OrchEvent> getEvents() {
		return events;
	}

	public List<OrchBeneficiary> getBeneficiaries() {
		return beneficiaries;
	}

	public void setBeneficiaries(List<OrchBeneficiary> beneficiaries) {
		this.beneficiaries = beneficiaries;
	}
}
