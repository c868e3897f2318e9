/*
 * Declares a service type that adds nothing to BaseService.
 */
package com.almelin.android.service;

import com.almelin.android.base.BaseService;

public class TimerService extends BaseService {
	
}
