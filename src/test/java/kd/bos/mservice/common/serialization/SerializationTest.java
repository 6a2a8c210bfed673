/*
 * Round-trips one map holding a BigDecimal, a Date and a list through each of three Serialization
 * formats and compares the result with equals. It also checks that the factory's default is native
 * Hessian.
 */
package kd.bos.mservice.common.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mservice.common.serialization.support.java.JavaSerialization;
import kd.bos.mservice.common.serialization.support.kdhessian.KdHessianSerialization;
import kd.bos.mservice.common.serialization.support.nativehessian.NativeHessianSerialization;

import org.junit.jupiter.api.Test;

/**
 * The formats RPC arguments and results travel in (mservice.rpc.serialization.type, native
 * Hessian by default).
 */
class SerializationTest {
    /**
     * Writes into a byte buffer and flushes so the bytes are complete, then reads them back with
     * the same format.
     */
    static Object roundTrip(Serialization serialization, Object value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutput output = serialization.serialize(out);
        output.writeObject(value);
        output.flushBuffer();
        return serialization.deserialize(new ByteArrayInputStream(out.toByteArray())).readObject();
    }

    @Test
    void eachFormatCarriesValuesThrough() throws Exception {
        assertTrue(SerializationFactory.get() instanceof NativeHessianSerialization);
        Map<String, Object> value = new HashMap<>();
        // The scale of 2 must survive, because BigDecimal.equals compares scale: 12.30 does not
        // equal 12.3.
        value.put("amount", new BigDecimal("12.30"));
        value.put("time", new Date(1700000000000L));
        // A String mixed with a Long. For equals to hold, 1L must come back as a Long, not as an
        // Integer.
        value.put("rows", new ArrayList<>(List.of("a", 1L)));
        for (Serialization s : new Serialization[] {new JavaSerialization(), new KdHessianSerialization(),
                new NativeHessianSerialization()}) {
            // The format's class name is the failure message, so a failure names the format at
            // fault.
            assertEquals(value, roundTrip(s, value), s.getClass().getSimpleName());
        }
    }
}
