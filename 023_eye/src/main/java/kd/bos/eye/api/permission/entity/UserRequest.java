package kd.bos.eye.api.permission.entity;

/**
 * A user as the console sends it to add or edit (plain password); the same fields as a stored user.
 */
public class UserRequest extends User {
}
