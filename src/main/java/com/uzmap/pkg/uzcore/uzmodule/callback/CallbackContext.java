package com.uzmap.pkg.uzcore.uzmodule.callback;

import org.json.JSONObject;

/**
 * 模块回调：由调用方实现，接收结果
 */
public interface CallbackContext {

	/**
	 * @param delete true 时回调用完即删，false 时保留以接收后续结果
	 */
	void success(JSONObject result, boolean delete);

	/**
	 * Tells a kept callback that no further results will follow.
	 */
	void interrupt();
}
