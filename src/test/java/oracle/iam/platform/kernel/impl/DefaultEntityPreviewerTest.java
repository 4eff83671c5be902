/*
 * These tests check the default entity previewer against a User target. Each test picks the
 * target's existing entity, and the target always reports first and second as all existing
 * entities. The tests cover single previews for modify, create, delete and an unknown operation,
 * and a bulk preview.
 */
package oracle.iam.platform.kernel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Serializable;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import oracle.iam.platform.entitymgr.vo.Entity;
import oracle.iam.platform.kernel.NoEventHandlerException;
import oracle.iam.platform.kernel.PreviewFailedException;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.MutableEntity;
import oracle.iam.platform.kernel.vo.Orchestration;

class DefaultEntityPreviewerTest {

	private final DefaultEntityPreviewer previewer = new DefaultEntityPreviewer();

	private final Entity first = new Entity("User", map("name", "old", "mail", "a@x"));

	private final Entity second = new Entity("User", map("name", "other", "mail", "b@x"));

	/**
	 * Arguments are read as key-value pairs; an odd count makes pairs[i + 1] run past the end of
	 * the array and throw.
	 */
	private static HashMap<String, Serializable> map(String... pairs) {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/**
	 * The existing entity varies by test, while getAllExisting always returns the same two
	 * entities, so a bulk preview has two to work on.
	 */
	private Handlers.Target target(Entity existing) {
		return new Handlers.Target("User") {
			public Object getExisting() {
				return existing;
			}

			public Object[] getAllExisting() {
				return new Object[] { first, second };
			}
		};
	}

	@Test
	void previewLaysTheParametersOverTheEntity() {
		MutableEntity modified = (MutableEntity) previewer.preview(new Orchestration(target(first), "MODIFY", map("name", "new")));
		assertEquals("new", modified.getAttribute("name"));
		assertEquals("a@x", modified.getAttribute("mail"));
		// The source entity keeps "old", so the preview changed a copy and not the existing
		// entity.
		assertEquals("old", first.getAttribute("name"));
		// A create has no existing entity, so the preview is a new entity of the target's type,
		// which is User here.
		MutableEntity created = (MutableEntity) previewer.preview(new Orchestration(target(null), "CREATE", map("name", "new")));
		assertEquals("User", created.getEntityType());
		assertEquals("new", created.getAttribute("name"));
		// A delete previews as null, meaning no entity is left.
		assertNull(previewer.preview(new Orchestration(target(first), "DELETE", map())));
		// ENABLE has no previewer case, so the cause is a NoEventHandlerException wrapped in a
		// PreviewFailedException.
		PreviewFailedException e = assertThrows(PreviewFailedException.class,
				() -> previewer.preview(new Orchestration(target(first), "ENABLE", map())));
		assertInstanceOf(NoEventHandlerException.class, e.getCause());
	}

	@Test
	void bulkPreviewGivesOneEntityForEachExistingOne() {
		// One parameter map against two existing entities gives two previews, so the single map is
		// applied to every existing entity.
		Object[] previews = (Object[]) previewer.preview(new BulkOrchestration(target(null), "MODIFY", new HashMap[] { map("name", "same") }));
		assertEquals(2, previews.length);
		assertEquals("same", ((Entity) previews[1]).getAttribute("name"));
		// The second preview takes the new name but keeps its own mail, b@x, so each preview
		// starts from its own existing entity.
		assertEquals("b@x", ((Entity) previews[1]).getAttribute("mail"));
	}
}
