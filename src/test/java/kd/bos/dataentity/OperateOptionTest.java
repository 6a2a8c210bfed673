/*
 * Tests of operation options and of TypesContainer. An option merged over a base reads each key
 * from the current option first and then from the base, writes only to the current one, and
 * matches keys ignoring case. TypesContainer makes instances from class names, trims the name, and
 * keeps one singleton per name.
 */
package kd.bos.dataentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMBusinessException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operation options: made, merged over a base (the current ones win), keys ignoring case.
 */
class OperateOptionTest {
    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start(); // texts come through the cache factory, whose start logs: log.config
    }

    @Test
    void mergedOptionReadsCurrentThenBaseAndWritesCurrent() {
        OperateOption base = OperateOption.create();
        base.setVariableValue("shared", "base");
        base.setVariableValue("onlyBase", "1");
        OperateOption current = OperateOption.create();
        // "SHARED" and "shared" are one key, so the current value hides the base one.
        current.setVariableValue("SHARED", "current");
        // A key set to null still counts as present, so the default "x" is not used for it.
        current.setVariableValue("empty", null);

        OperateOption merged = current.merge(base);
        assertEquals("current", merged.getVariableValue("shared"));
        assertEquals("1", merged.getVariableValue("ONLYBASE", "x"));
        assertNull(merged.getVariableValue("empty", "x"));
        assertEquals("x", merged.getVariableValue("missing", "x"));
        // shared, onlyBase and empty: a key in both options is counted once.
        assertEquals(3, merged.getVariables().size());
        merged.setVariableValue("added", "2");
        // The write lands in the current option; the base never sees it.
        assertEquals("2", current.getVariableValue("added"));
        assertFalse(base.containsVariable("added"));
        assertTrue(merged.removeVariable("shared"));
        // Removing the current value uncovers the base one again.
        assertEquals("base", merged.getVariableValue("shared"));

        // Merging with null or with itself returns the same object, not a new one.
        assertSame(current, current.merge(null));
        assertSame(current, current.merge(current));
        assertThrows(ORMBusinessException.class, merged::copy);
        // Without a default, a missing key throws, and the message names the key.
        assertTrue(assertThrows(ORMDesignException.class, () -> merged.getVariableValue("missing"))
                .getMessage().contains("missing"));
        // A key of blanks is rejected.
        assertThrows(ORMArgInvalidException.class, () -> current.setVariableValue(" ", "x"));
    }

    @Test
    void typesContainerMakesInstancesAndSingletonsByName() {
        assertTrue(TypesContainer.createInstance("java.util.ArrayList") instanceof java.util.ArrayList);
        // The name is trimmed, so both spellings give the same singleton.
        Object one = TypesContainer.getOrRegisterSingletonInstance(" java.util.HashMap ");
        assertSame(one, TypesContainer.getOrRegisterSingletonInstance("java.util.HashMap"));
        assertTrue(assertThrows(RuntimeException.class, () -> TypesContainer.getOrRegister("kd.no.Such"))
                .getMessage().contains("kd.no.Such not find"));
        assertThrows(IllegalArgumentException.class, () -> TypesContainer.getOrRegister(""));
        // Integer has no no-argument constructor, so no instance can be made from its name.
        assertThrows(RuntimeException.class, () -> TypesContainer.createInstance("java.lang.Integer"));
    }
}
