/*
 * Click handler that, for a device whose OTA code is 0x4, flags the activity for old-firmware OTA
 * and starts its direct OTA flow.
 */
package tw.com.alvovik.light.activity;

import android.view.View;

class OldFwClickListener implements View.OnClickListener
{

	final AboutDeviceActivity	activity;

	OldFwClickListener(AboutDeviceActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		if (activity.mDevice != null && activity.mDevice.otaCode == 0x4)
		{
			activity.isOtaOldFw = true;
			activity.prepareDirectOta();
		}
	}

}
