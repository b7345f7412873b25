/*
 * Stand-in for the designer host's cache service (not served by any registry): the members the
 * plug-in calls. Implemented by designer.host.stub.CacheService.
 */
package com.semarchy.xdi.designer.core.services;

public interface ICacheService {

	boolean isInit();

	void addCacheServiceListener(ICacheServiceListener listener);

	void removeCacheServiceListener(ICacheServiceListener listener);

	interface ICacheServiceListener {

		void handleCacheInitializing();

		void handleCacheInitialized();
	}
}
