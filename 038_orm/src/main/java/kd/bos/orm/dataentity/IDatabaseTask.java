package kd.bos.orm.dataentity;

/**
 * One write of a save (a batch insert, update or delete); tasks run by level.
 */
public interface IDatabaseTask {

    int execute();

    int getLevel();
}
