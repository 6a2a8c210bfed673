package kd.bos.tenant.listener;

/**
 * Hears the changes of the tenants' accounts in the settings (TenantListenerManager).
 */
public interface TenantListener {

    void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);

    void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

    /**
     * The tenant's accounts changed in any way; the info holds all of them.
     */
    default void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
    }
}
