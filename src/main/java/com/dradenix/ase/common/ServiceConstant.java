/*
 * Shared names for the two background services and their broadcasts. DaemonIssuer matches the two
 * service names against the class names of running services, so they must equal the fully
 * qualified names of CoreService and ObserverService.
 */
package com.dradenix.ase.common;

public class ServiceConstant {
    public static final String CORE_SERVICE_NAME = "com.dradenix.ase.pool.CoreService";
    public static final String OBSERVER_SERVICE_NAME = "com.dradenix.ase.filewatcher.ObserverService";
    public static final String PACKAGE_NAME = "com.dradenix.ase";
    
    public static final String OBSERVER_SRV_NEW = "newService";
    public static final String OBSERVER_SERVICE_INTENT = CORE_SERVICE_NAME + ".START_INTENT";
    
    public static final String INDEX_READY_BROADCAST = PACKAGE_NAME + ".BROADCAST_IDNEXREADY";
    public static final String INDEX_READY_EXTRA = PACKAGE_NAME + ".BROADCAST_IDNEXREADY_KEY";

    /** Id of the re-index notification **/
    public static final int REINDEX_NOTIFICATION_ID = 10;
}
