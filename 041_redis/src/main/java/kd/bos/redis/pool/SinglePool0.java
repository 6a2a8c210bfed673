/*
 * Pool that returns the one instance it was given on every getResource call.
 */
package kd.bos.redis.pool;

public class SinglePool0<T> implements Pool0<T> {

    private T instance;

    public SinglePool0(T instance){
        this.instance = instance;
    }

	@Override
	public T getResource() {
		return instance;
	}

}
