package kd.bos.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KDExceptionTest {

    @AfterEach
    void clear() {
        System.clearProperty("sql.exception.showflag");
    }

    @Test
    void messageIsTheCodesTextWithTheArguments() {
        KDException e = new KDException(BosErrorCode.paramError, "bad id 7");
        assertEquals("bos.paramError", e.getErrorCode().getCode());
        assertEquals("bad id 7", e.getMessage());
    }

    @Test
    void localizedCodeReadsItsProjectsBundleElseTheDefaultText() {
        // bos-exception.properties (test resources) holds BosErrorCode_0 only
        assertEquals("internal error (test bundle)", BosErrorCode.systemError.getMessage());
        assertEquals("\u7cfb\u7edf\u5185\u90e8\u5f02\u5e38\u3002",
                ErrorCode.of("x", "no-such-project", "BosErrorCode_0", "\u7cfb\u7edf\u5185\u90e8\u5f02\u5e38\u3002").getMessage());
    }

    @Test
    void sqlDetailsAreShownByDefault() {
        SQLException cause = new SQLException("syntax error near FROM");
        KDException e = SecureExceptionUtil.wrapSQLException(cause);
        assertSame(cause, e.getCause());
        assertEquals("syntax error near FROM", e.getMessage());
        assertSame(cause, assertThrows(SQLException.class, () -> SecureExceptionUtil.rethrowSQLException(cause)));
    }

    @Test
    void sqlDetailsAreHiddenWhenSwitchedOff() {
        System.setProperty("sql.exception.showflag", "false");
        KDException e = SecureExceptionUtil.wrapDuplicateKeyException(new SQLException("dup key 'secret'"));
        assertNull(e.getCause());
        assertEquals(BosErrorCode.sQLDuplicateKey, e.getErrorCode());
        KDException thrown = assertThrows(KDException.class,
                () -> SecureExceptionUtil.rethrowSQLException(new SQLException("secret")));
        assertEquals(BosErrorCode.sQL, thrown.getErrorCode());
    }
}
