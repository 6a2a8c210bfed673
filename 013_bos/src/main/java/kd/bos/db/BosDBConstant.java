/*
 * Holds the component name constant used by the database engine.
 */
package kd.bos.db;

/**
 * 提供数据库组件常量，如组件名等
 */
public interface BosDBConstant {
    String PROJECT_NAME = "bos-dbengine";
}
