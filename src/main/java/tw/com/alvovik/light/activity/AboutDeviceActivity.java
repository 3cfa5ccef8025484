/*
 * Shows a mesh device's firmware version, type, chip type, OTA code and MAC address, and offers a
 * firmware update. onCreate reads the mesh address and binds the views. onStart queues a
 * firmware-version query on MeshCmdQueue, plus a MAC query when needed. Their callbacks write into
 * the shared BltcLight and refresh the views on the UI thread. After a successful version query,
 * checkIsNeedUpdate compares the version with the matching bin file and wires the update button. A
 * click runs prepareDirectOta, then connectToDevice, then startDirectOta, which launches
 * OtaProgressActivity. mDevice and mBinFileData carry state across these steps.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.Parameters;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.GetFwVerRunnable;
import tw.com.alvovik.light.MeshCommand.GetMacRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class AboutDeviceActivity extends BaseActivity
{
	private final String		TAG			= this
													.getClass()
													.getSimpleName();
	private TextView			textFwVer, textDeviceType, textStype,
			textChipType, textOtaCode, textMacAddr;
	private Button				buttonUpdate;
	/**
	 * The mesh address comes from the launching intent and defaults to 0 when the extra is
	 * missing.
	 */
	private int					mDeviceAddr;
	
	private String				strFwVer, strDeviceType, strChipType, strOtaCode;
	
	private ImageView			imageBack;
	
	private BltcBusyDialog		mBusyDialog;
	
	/**
	 * Set only by checkIsNeedUpdate; startDirectOta refuses to run while it is null.
	 */
	private BinFilesData.BinFileData	mBinFileData;
	
	/**
	 * Package-visible so OldFwClickListener can read the device. It stays null until onStart finds
	 * it.
	 */
	BltcLight					mDevice;
	
	/**
	 * Set by OldFwClickListener before it starts the direct OTA flow.
	 */
	boolean						isOtaOldFw	= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_device);
		
		Intent mIntent = getIntent();
		mDeviceAddr = mIntent
				.getIntExtra("BltcExtraDeviceAddress", 0);
		
		textFwVer = (TextView) findViewById(R.id.textFwVer);
		textDeviceType = (TextView) findViewById(R.id.textDeviceType);
		textStype = (TextView) findViewById(R.id.textStype);
		textChipType = (TextView) findViewById(R.id.textChipType);
		textOtaCode = (TextView) findViewById(R.id.textOtaCode);
		textMacAddr = (TextView) findViewById(R.id.textMacAddr);
		
		buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
		
		mBusyDialog = new BltcBusyDialog(this);
		
		imageBack = (ImageView) findViewById(R.id.image_back);
		
		imageBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		BltcDebug.DbgLog(TAG, "onStart");
		
		mDevice = BltcLights.getInstance()
				.getByMeshAddress(mDeviceAddr);
		// An address the light list does not know closes the screen, because every later step
		// dereferences mDevice.
		if (mDevice == null)
		{
			BltcDebug.DbgLog(TAG, "mDevice is null");
			finish();
			return;
		}
		else
		{
			BltcDebug.DbgLog(TAG, "mDevice=" + mDevice.toString());
		}
		
		// 先更新UI 現有的資料
		if (mDevice.status == ConnectionStatus.OFFLINE)
		{
			imageBack.post(this::showGetFwVerFailWarnning); // after onResume, which sets isShowing
		}
		else
		{
			// Cached values are shown first. The busy dialog stays up until the version callback
			// dismisses it.
			updateData(mDevice);
			mBusyDialog.show();
			
			GetFwVerRunnable mRunnable = new GetFwVerRunnable(mDeviceAddr,
					new GetFwVerRunnable.GetFwVerCallback()
					{
						
						@Override
						public void onSuccessed(int meshAddr, String fwVer,
								int chipType, int otaCode)
						{
							// Replies for other addresses are ignored, so only this screen's
							// device is updated.
							if (meshAddr != mDeviceAddr)
							{
								return;
							}
							
							BltcLight light = BltcLights.getInstance()
									.getByMeshAddress(mDeviceAddr);
							light.fwVer = fwVer;
							light.chipType = chipType;
							
							// The database is written only when the OTA code changes; the firmware
							// version and chip type are kept in memory only.
							if (light.otaCode != otaCode)
							{
								light.otaCode = otaCode;
								DatabaseController.getInstance()
										.updateLight(light, null);
							}
							
							// The callback may arrive off the UI thread, so the view update is
							// posted.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									updateData(light);
								}
							});
							
							if (mBusyDialog != null && mBusyDialog.isShowing())
								mBusyDialog.dismiss();
							
							checkIsNeedUpdate();
						}
						
						@Override
						public void onFail(int meshAddr)
						{
							BltcDebug.DbgLog(TAG, "GetFwVer fail");
							if (mBusyDialog != null && mBusyDialog.isShowing())
								mBusyDialog.dismiss();
							
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									showGetFwVerFailWarnning();
								}
							});
						}
					});
			MeshCmdQueue.getInstance()
					.Offer(mRunnable);
			
			boolean needGetMac;
			// The MAC query also returns the type and sType, so it runs when either the sType or
			// the MAC is missing. For example, a known sType with an empty MAC is still queried.
			if (mDevice.sType == null
					|| mDevice.sType.equals(BltcLight.SType.UNKNOW))
			{
				needGetMac = true;
			}
			else
			{
				needGetMac = false;
			}
			
			if (mDevice.macAddress == null
					|| mDevice.macAddress.length() == 0)
			{
				needGetMac = true;
			}
			
			if (needGetMac)
			{
				GetMacRunnable macRunnable = new GetMacRunnable(
						mDeviceAddr, new GetMacRunnable.GetMacDoneCallBack()
						{
							
							@Override
							public void getMacSuccess(int meshAddr,
									String macAddr, BltcLight.LightType type,
									BltcLight.SType sType)
							{
								if (meshAddr == mDeviceAddr)
								{
									BltcLight light = BltcLights
											.getInstance()
											.getByMeshAddress(
													mDeviceAddr);
									light.macAddress = macAddr;
									light.type = type;
									light.sType = sType;
									
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											updateData(light);
										}
									});
								}
							}
							
							@Override
							public void getMacFail(int meshAddr)
							{
								BltcDebug.DbgLog(TAG,
										"GetMacAddr fail");
							}
						});
				MeshCmdQueue.getInstance()
						.Offer(macRunnable);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Null fields are skipped, so earlier text stays on screen. The chip type and OTA code are
	 * always shown in hex, so a chip type of 18 is shown as "0x12".
	 */
	private void updateData(BltcLight light)
	{
		if (light == null)
		{
			return;
		}
		
		if (light.fwVer != null)
		{
			textFwVer.setText(light.fwVer);
		}
		
		if (light.type != null)
		{
			textDeviceType.setText(light.type.name());
		}
		
		if (light.sType != null)
		{
			textStype.setText(light.sType.name());
		}
		
		textChipType.setText("0x" + Integer.toHexString(light.chipType));
		textOtaCode.setText("0x" + Integer.toHexString(light.otaCode));
		if (light.macAddress != null)
		{
			textMacAddr.setText(light.macAddress);
		}
	}
	
	private void showGetFwVerFailWarnning()
	{
		if (!isShowing)
		{
			BltcDebug.DbgLog(TAG, "activity is not showing, do not show get FW ver fail warnning");
			return;
		}
		
		BltcDialogMessage mDialogMessage = new BltcDialogMessage(this);
		mDialogMessage.setTitle(getString(R.string.attention_title));
		mDialogMessage.setMessage(getString(R.string.can_not_get_fw_ver));
		mDialogMessage.setButtonName(getString(R.string.button_confirm));
		mDialogMessage.show();
		mDialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener()
		{
			@Override
			public void onPositiveButtonClick(View v)
			{
				onBackPressed();
			}
		});
		
		BltcDebug.DbgLog(TAG, "showGetFwVerFailWarnning, isLogIn=" + TelinkLightService.Instance().isLogin());
	}
	
	private void checkIsNeedUpdate()
	{
		// Posted to the UI thread because it is called from the version callback and touches views
		// and dialogs.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isShowing)
				{
					return;
				}
				
				mBinFileData = BinFilesData.getInstance()
						.getMatchBinFile(mDevice);
				
				boolean isNeedUpgrade = false;
				// The comparison is a plain string comparison, so "V1.2" against a bin version
				// "V1.3" counts as older and enables the update.
				if (mBinFileData != null && mBinFileData.ver != null
						&& mDevice.fwVer.compareTo(mBinFileData.ver) < 0)
				{
					isNeedUpgrade = true;
				}
				
				if (isNeedUpgrade)
				{
					// The button only gets a listener when an upgrade exists. Otherwise it is
					// disabled and a dialog explains why.
					buttonUpdate
							.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							BltcDebug.DbgLog(TAG, "Execute direct OTA");
							prepareDirectOta();
						}
					});
				}
				else
				{
					buttonUpdate.setEnabled(false);
					buttonUpdate.setClickable(false);
					
					BltcDialogMessage noNeedUpgrade = new BltcDialogMessage(
							AboutDeviceActivity.this);
					noNeedUpgrade.setTitle(getString(R.string.attention_title));
					noNeedUpgrade
							.setMessage(getString(R.string.device_no_need_updgrade));
					noNeedUpgrade
							.setButtonName(getString(R.string.button_confirm));
					noNeedUpgrade.show();
				}
			}
		});
	}
	
	/**
	 * Package-private so OldFwClickListener can start the same flow. When the MAC is missing, it
	 * is fetched first, because both connecting and the OTA intent need it.
	 */
	final void prepareDirectOta()
	{
		mBusyDialog.show();
		if (mDevice.macAddress == null
				|| mDevice.macAddress.length() == 0)
		{
			GetMacRunnable macRunnable = new GetMacRunnable(
					mDeviceAddr, new GetMacRunnable.GetMacDoneCallBack()
					{
						
						@Override
						public void getMacSuccess(int meshAddr,
								String macAddr, BltcLight.LightType type,
								BltcLight.SType sType)
						{
							// The busy dialog is dismissed here, and connectToDevice shows it
							// again if it has to open a new connection.
							if (mBusyDialog != null
									&& mBusyDialog.isShowing())
								mBusyDialog.dismiss();
							
							mDevice.macAddress = macAddr;
							connectToDevice();
						}
						
						@Override
						public void getMacFail(int meshAddr)
						{
							if (mBusyDialog != null
									&& mBusyDialog.isShowing())
								mBusyDialog.dismiss();
							
							if (!isShowing)
								return;
							
							Log.d(TAG,
									"Can't get mac , direct OTA not execute");
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									BltcDialogInfo dlog = new BltcDialogInfo(
											AboutDeviceActivity.this);
									dlog.setTitle(getString(R.string.attention_title));
									dlog.setMessage(getString((R.string.can_not_get_mac_address)));
									dlog.show();
								}
							});
						}
					});
			MeshCmdQueue.getInstance()
					.Offer(macRunnable);
		}
		else
		{
			connectToDevice();
		}
	}
	
	private void connectToDevice()
	{
		DeviceInfo mConnectDevice = TelinkLightApplication
				.getApp()
				.getConnectDevice();
		// If the connected device already has this MAC, the OTA starts at once without
		// reconnecting.
		if (mConnectDevice != null)
		{
			if (mConnectDevice.macAddress != null)
			{
				boolean isSameDevice;
				isSameDevice = BltcUtil
						.isMacMatch(
								mConnectDevice.macAddress,
								mDevice.macAddress);
				
				if (isSameDevice)
				{
					startDirectOta();
					return;
				}
			}
		}
		
		// 不同裝置，連結它
		mBusyDialog.show();
		
		// Grid auto-connect is switched off while this connection attempt runs, and the failure
		// path switches it back on.
		BltcGridLightListActivity.setEnableAutoConnect(false);
		final ConnectToSpecificDevice connectToSpecificDevice = new ConnectToSpecificDevice();
		connectToSpecificDevice
				.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback()
		{
			
			@Override
			public void onFailed()
			{
				if (mBusyDialog != null && mBusyDialog.isShowing())
					mBusyDialog.dismiss();
				
				showConnectFailMessage();
				
				BltcGridLightListActivity.setEnableAutoConnect(true);
				
				try
				{
					connectToSpecificDevice.finalize();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onConnected(DeviceInfo info)
			{
				if (mBusyDialog != null && mBusyDialog.isShowing())
					mBusyDialog.dismiss();
				
				startDirectOta();
				
				try
				{
					connectToSpecificDevice.finalize();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
		connectToSpecificDevice.start(mDevice.macAddress);
	}
	
	private void startDirectOta()
	{
		if (mBinFileData == null)
		{
			Log.d(TAG, "BinFileData is null, can't OTA");
			return;
		}
		
		if (mDevice.macAddress == null)
		{
			Log.d(TAG, "MacAddress of device is null, can't OTA");
			return;
		}
		
		// The bin file data and MAC travel as extras under these keys. The request code is matched
		// again in onActivityResult.
		Intent mIntent = new Intent(this,
				OtaProgressActivity.class);
		mIntent.putExtra(
				"Extra bin file data",
				mBinFileData);
		mIntent.putExtra(
				"Extra direct OTA mac address",
				mDevice.macAddress);
		
		startActivityForResult(mIntent, 196876123);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result is only logged; no state on this screen changes.
		if (requestCode == 196876123)
		{
			if (resultCode == RESULT_OK)
			{
				BltcDebug.DbgLog(TAG, "OtaProgressActivity result ok");
			}
			else
			{
				BltcDebug.DbgLog(TAG, "OtaProgressActivity result code=" + resultCode);
			}
		}
	}
	
	private void startScan()
	{
		BltcDebug.DbgLog(TAG, "startScan");
		
		TelinkLightService.Instance()
				.idleMode(true);
		
		final LeScanParameters params = Parameters
				.createScanParameters();
		params.setMeshName(TelinkLightApplication
				.getApp().getMesh().name);
		params.setTimeoutSeconds(10);
		TelinkLightService.Instance()
				.startScan(params);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	
	private void showConnectFailMessage()
	{
		// Called from a connection callback, so the dialog is posted to the UI thread and skipped
		// when the activity is not showing.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isShowing)
				{
					return;
				}
				
				BltcDialogMessage dlogFindNext = new BltcDialogMessage(
						AboutDeviceActivity.this);
				dlogFindNext.setTitle(getString(R.string.attention_title));
				dlogFindNext
						.setMessage(getString(R.string.move_to_the_device));
				dlogFindNext.setButtonName(
						getString(R.string.button_confirm));
				dlogFindNext.show();
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		// Clearing the dialog lets late callbacks skip dismiss through their null checks.
		mBusyDialog = null;
		super.onDestroy();
	}
	
	private void enableOldFw()
	{
		
	}
	
	private void startDirectOtaOldFw()
	{
		
	}
}
