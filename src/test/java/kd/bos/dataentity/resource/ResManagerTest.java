/*
 * Checks that resource texts are looked up by key in the entitytest bundle for the request's
 * language, with arguments filled in, and that the passed description comes back when the key or
 * the project is missing. Each test sets the language on a request context, which is cleared
 * afterwards.
 */
package kd.bos.dataentity.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Texts in the request's language from the project's bundle (src/test/resources/entitytest_*.properties).
 */
class ResManagerTest {
    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start(); // texts come through the cache factory, whose start logs: log.config
    }

    @AfterEach
    void clearContext() {
        // Drops the context so the English language set by one test does not reach the next one.
        RequestContext.set(null);
    }

    @Test
    void textsInTheRequestLanguageWithArguments() {
        assertEquals("订单SO-1已保存", ResManager.loadResFormat("订单%1已保存", "save_0", "entitytest", "SO-1"));
        RequestContext.create().setLang(Lang.en_US);
        // loadKDString without arguments leaves %1 in the translated text; only the format calls
        // and the call with arguments fill the placeholders in.
        assertEquals("Order %1 saved", ResManager.loadKDString("订单%1已保存", "save_0", "entitytest"));
        assertEquals("Order SO-1 saved by u1", ResManager.loadResFormat("订单%1已保存", "save_1", "entitytest", "SO-1", "u1"));
        assertEquals("Order SO-1 saved", ResManager.loadKDString("订单{0}已保存", "save_2", "entitytest", "SO-1"));
        // no such key, or no project: the description
        assertEquals("无", ResManager.loadKDString("无", "nokey", "entitytest"));
        assertEquals("订单%1", ResManager.loadKDString("订单%1", "save_0", (String) null));
        assertEquals("Order", ResManager.getLocaleString("订单", "order", "entitytest").getLocaleValue_en());
    }
}
