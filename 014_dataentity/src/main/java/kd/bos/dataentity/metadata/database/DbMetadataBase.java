package kd.bos.dataentity.metadata.database;

import java.io.Serializable;

/**
 * A named piece of a database's structure (table, column).
 */
public class DbMetadataBase implements Serializable {
    private static final long serialVersionUID = 2826155573516006417L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
