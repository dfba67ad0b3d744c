package com.att.appservices;

import com.att.appservices.interfaces.AlarmManagerMediator;
import com.att.appservices.interfaces.DraftManager;
import com.att.appservices.interfaces.PlatformActivitiesFacade;

/**
 *
 * The Class AppServices contains several Services Interface classes that will be implemented
 * and registered by the implementation client.
 */
@Deprecated
public final class AppServices {

    /** DraftManager Service */
	@Deprecated
    public static final Class<DraftManager> DRAFT_MANAGER = DraftManager.class;

    /** PlatformActivitiesFacade Service */
	@Deprecated
    public static final Class<PlatformActivitiesFacade> PLATFORM_ACTIVITIES_FACADE = PlatformActivitiesFacade.class;


    /** The Alarm Manager Mediator */
    public static final Class<AlarmManagerMediator> ALARM_MANAGER_MEDIATOR = AlarmManagerMediator.class;


}
