package kd.bos.xdb.ext;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A parameter that binds itself to a statement; getValue is its plain value for routing.
 */
public interface SelfSetParameter extends Serializable {
	Object getValue();

	void setValue(PreparedStatement ps, int paramIndex) throws SQLException;
}
