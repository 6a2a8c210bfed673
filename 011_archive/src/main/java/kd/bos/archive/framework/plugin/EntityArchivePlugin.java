package kd.bos.archive.framework.plugin;

import kd.bos.orm.query.QFilter;

/**
 * Chooses by its own filter which rows of an entity are archived.
 */
public interface EntityArchivePlugin extends ArchivePlugin {
    String getEntityNumber();

    QFilter getQFilter();
}
