package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.EncrypterFactory;

/**
 * The value converters of encrypted properties: a filter value is compared in its encrypted form.
 */
class FieldEncrypt {

    static QueryMeta.Converter get(ISimpleProperty property) {
        return value -> value == null ? null : EncrypterFactory.getEncrypter().encode(String.valueOf(value));
    }
}
