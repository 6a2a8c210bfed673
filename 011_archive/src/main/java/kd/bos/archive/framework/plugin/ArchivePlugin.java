/*
 * Empty interface with no methods, so implementing it adds no behavior here.
 */
package kd.bos.archive.framework.plugin;

public interface ArchivePlugin {
}
