/*
 * Looks up and creates app services for the modules: callers pass a service interface and get back
 * a new object of the implementation class mapped to it. The single enum constant fills the map
 * once in its constructor, and the shown code never changes it afterwards. Each call to
 * getAppService makes a fresh instance, so two lookups of the same key give two distinct objects.
 * An unknown key, or a class that fails to construct, yields null after the error is logged.
 */
package com.att.appservices;

import com.att.appservices.implementation.AlarmManagerMediatorImpl;
import com.att.appservices.implementation.ConversationListManager;
import com.att.appservices.implementation.DraftManagerImpl;
import com.att.appservices.implementation.FormattedNameCacheImpl;
import com.att.appservices.implementation.FormattedNameInMemoryLoaderImpl;
import com.att.appservices.implementation.PlatformActivitiesFacadeImpl;
import com.att.appservices.implementation.RichAttachmentsDrawableCacheImpl;
import com.att.appservices.implementation.RichAttachmentsInMemoryLoaderImpl;
import com.att.appservices.implementation.ThumbnailsPersisterImpl;
import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.appservices.interfaces.ConversationListModelProvider;
import com.att.appservices.interfaces.DraftManager;
import com.att.appservices.interfaces.FormattedNameCache;
import com.att.appservices.interfaces.FormattedNameInMemoryLoader;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.appservices.interfaces.RichAttachmentsDrawableCache;
import com.att.appservices.interfaces.RichAttachmentsInMemoryLoader;
import com.att.appservices.interfaces.ThumbnailsPersister;
import com.att.infra.appservices.EncoreServicesProvider;
import com.att.logger.Log;
import com.att.ui.utils.ContactPhotoLoader;

import java.util.HashMap;

/**
 * Default App service provider for Encore modules.
 */
public enum EncoreDefaultServicesProvider implements  EncoreServicesProvider
{
    INSTANCE;

    private static String TAG = EncoreDefaultServicesProvider.class.getSimpleName();

    /**
     * Keys are interfaces and values are the classes to build for them; ContactPhotoLoader maps to
     * itself, so its lookup builds that class directly.
     */
    HashMap<Class<?>,Class<?>> _map = new HashMap<Class<?>,Class<?>>();
    EncoreDefaultServicesProvider()
    {
        _map.put(DraftManager.class, DraftManagerImpl.class);
        _map.put(PlatformActivitiesFacade.class, PlatformActivitiesFacadeImpl.class);
        _map.put(AlarmManagerMediator.class, AlarmManagerMediatorImpl.class);
        _map.put(ThumbnailsPersister.class, ThumbnailsPersisterImpl.class);
        _map.put(RichAttachmentsInMemoryLoader.class, RichAttachmentsInMemoryLoaderImpl.class);
        _map.put(RichAttachmentsDrawableCache.class, RichAttachmentsDrawableCacheImpl.class);
        _map.put(ConversationListModelProvider.class,ConversationListManager.class);
        _map.put(FormattedNameCache.class, FormattedNameCacheImpl.class);
        _map.put(FormattedNameInMemoryLoader.class, FormattedNameInMemoryLoaderImpl.class);
        _map.put(ContactPhotoLoader.class, ContactPhotoLoader.class);
    }


    /**
     * Example: getAppService(AlarmManagerMediator.class) finds AlarmManagerMediatorImpl and
     * returns a new instance of it; getAppService(String.class) finds no entry, logs it and
     * returns null.
     */
    @Override
    public <T> T getAppService(Class<T> key)
    {
        Class<?> clazz = _map.get(key);
        T returnValue = null;
        if (clazz == null)
        {
            Log.e(TAG, "No class for type!");
        }
        else
        {
            try
            {
                // newInstance needs an accessible no-argument constructor; anything it throws is
                // caught below, so callers must handle a null result.
                returnValue = (T) clazz.newInstance();
            }
            catch (Exception e)
            {
                //We are returning null in case of exception, the error is logged so that it can be viewed in logs
                Log.e(TAG, e);
            }
        }
        return returnValue;
    }
}
