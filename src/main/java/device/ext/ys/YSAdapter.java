/*
 * Wraps the Android Bluetooth adapter and a shared BluetoothService into one singleton that
 * scripts drive through ICallback, to scan for devices, connect, and send device commands. Each
 * public command stores the caller's callback and a parser type, then sends a command through
 * CMDUtils on mbtService. Bytes the service reads come back as messages on mHandler, which feeds
 * them to AnalyTools or AnalyAdminTools. Those parsers call this object's WaterCodeListener
 * methods, which build a JSON reply including mStatus and pass it to the stored callback. The
 * callback, type, mStatus and the buffers from the last device query are shared by all commands,
 * so one command should finish before the next starts.
 */
package device.ext.ys;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollator.bluetoothjar.BluetoothService;
import com.sollator.bluetoothjar.DownRateInfo;
import com.sollator.bluetoothjar.utils.AnalyAdminTools;
import com.sollator.bluetoothjar.utils.AnalyTools;
import com.sollator.bluetoothjar.utils.CMDUtils;
import com.sollator.bluetoothjar.utils.DigitalTrans;
import com.sollator.bluetoothjar.utils.WaterCodeListener;

import fox.core.ICallback;
import fox.core.Platform;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every listener method answers through the single callback field set by the most recent command
 * method. A command issued before the previous reply arrives takes over that field, and the
 * earlier caller never hears back.
 */
public class YSAdapter implements WaterCodeListener {

    /**
     * Same value as MyHandler.MSG_AUTO_CONNECT_COMPLETED, exposed on the outer class because the
     * nested class is private.
     */
    public static final int MSG_AUTO_CONNECT_COMPLETED = 9;

    /**
     * volatile so the unlocked first check in getInstance sees a fully constructed object once
     * another thread has published it.
     */
    private static volatile YSAdapter adapter;
    /**
     * Static, but filled from Platform in the constructor, so it is set only after the first
     * getInstance call. Toasts and receiver registration depend on it.
     */
    private static Context         context;
    private static Logger logger  = LoggerFactory.getLogger(YSAdapter.class);

    /**
     * Guards only singleton creation; its write lock serves as a plain mutex.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private ICallback                     caijishujuCallback;

    private ICallback callback;
    private Resources resources;
    private ImageView imageView;
    private      ProgressBar progressBar;
    private      BluetoothAdapter               bluetoothAdapter;
    private ArrayList<BluetoothDevice> mBluetoothDevices;
    private ArrayList<String>          mBluetoothAddresses;
    /**
     * Milliseconds that doDiscovery's waiting thread sleeps before reporting what the scan found.
     */
    private static int   timeout  = 3000;
    private TextView     device_connect_state_txt;


    private BluetoothService       mbtService       = null;
    private MyHandler              myHandler;
    /**
     * Status code carried as mStatus in replies. It is set by the device query, the rate reply,
     * pairing loss and connection events, and otherwise keeps its last value between commands.
     */
    private int                    mStatus          = 0;
    private int                    dType            = 0;
    private String                 wtype;

    /**
     * Countdown in milliseconds, starting at 30000, reduced by 1000 on each message 12.
     */
    private int diff = 30000;

    private int times;
    private int       num     = 1;
    /**
     * Last value passed to connectDevice, kept with any brackets it arrived with.
     */
    String    MAC     = "";
    /**
     * Picks the parser for message 2 in mHandler: "2" goes to AnalyAdminTools, any other value to
     * AnalyTools.
     */
    private String   type;
    private boolean  isDestroyed         = false;
    /**
     * The lock exists so a thread can wait on its conditions with a timeout; doDiscovery waits on
     * condition.
     */
    private Lock     blueLock          = new ReentrantLock();
    private Condition         condition         = blueLock.newCondition();
    private Condition         conncondition     = blueLock.newCondition();
    private Condition         caijishujuCondition     = blueLock.newCondition();

    private Handler myHandle;
    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    private byte[] mBuffer;
    private byte[] tac_Buffer;
    private  int productId;
    private  int deviceId;
    private ICallback xiafafeilvCallback;
    private ICallback fanhuicunchuCallback;
    private  ICallback chaxunshebeiCallback;
    /**
     * Together with tac_Buffer, set by the latest chaxueNewshebeiOnback and sent by xiafafeilv. A
     * device query must have answered before rates are sent, and both are null until then.
     */
    byte [] mac_buffer;
    byte [] tac_buffer;

    /**
     * Runs once, from getInstance. mHandler is an instance field initializer, so it already exists
     * when handed to the service here even though it is declared further down. Registering with
     * AnalyTools is what routes parsed replies to this object's listener methods.
     */
    private YSAdapter() {
        type = "0";
        context = Platform.getInstance().getContext();
        resources = Platform.getInstance().getResources();
        AnalyTools.setWaterCodeLisnter(this);
        myHandler = new MyHandler(this);
        mbtService = BluetoothService.sharedManager();
        mbtService.setHandlerContext(mHandler);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothDevices = new ArrayList<>();
        mBluetoothAddresses = new ArrayList<>();
    }

    public BluetoothService getBluetoothService() {
        return mbtService;
    }
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }
    public ArrayList<BluetoothDevice> getBluetoothDevices() {

        return mBluetoothDevices;
    }
    public ArrayList<String> getBluetoothAddresses() {

        return mBluetoothAddresses;
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each building one. If the
     * constructor throws, the exception is swallowed, null is returned, and the next call tries
     * again.
     */
    public static YSAdapter getInstance() {
        if (adapter == null) {
            try {
                lock.writeLock().lock();
                if (adapter == null) {
                    adapter = new YSAdapter();
                }

            } catch (Exception e) {
            } finally {
                lock.writeLock().unlock();
            }
        }
        return adapter;
    }

    /**
     * 基础功能
     */

    public void initBlueDevice(final ICallback callback) {

        // enable() only starts turning the adapter on and returns before it is on, so the adapter
        // may still be off when success is reported below.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        statusFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        statusFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // destroyBlueDevice unregisters this receiver, and Android throws IllegalArgumentException
        // for a receiver that was never registered, so this method must run first.
        context.registerReceiver(mStatusReceive, statusFilter);

        callback.run(ICallback.SUCCESS, "初始化成功", "");


    }

    /**
     * Stops a running scan; devices already found stay in the lists.
     */
    public void cancelDiscovery(){
			bluetoothAdapter.cancelDiscovery();
		}

    /**
     * Clears the lists and restarts the scan. A background thread then waits up to timeout (3000
     * ms), or less if condition is signalled, and reports what mStatusReceive collected meanwhile.
     * The reply is a JSON array of address strings, or a message with empty data when nothing
     * matched; both use SUCCESS. The callback runs on that background thread.
     */
    @SuppressWarnings("deprecation")
    public void doDiscovery(final ICallback callback) {

        // Cleared before scanning so results from an earlier scan cannot reappear.
        mBluetoothDevices.clear();
        mBluetoothAddresses.clear();

        // A scan already running is cancelled so that startDiscovery begins a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();

        final Thread waitThread = new Thread() {
            public void run() {
                blueLock.lock();
                try {
                    // await releases blueLock while waiting and reacquires it before returning. An
                    // interrupt is only logged, and the results are reported anyway.
                    condition.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    blueLock.unlock();
                }
                try {
                    // mBluetoothAddresses always grows in step with
                    // mBluetoothDevices, so checking one list and iterating the other agree.
                    if (mBluetoothDevices.size() > 0) {
                        JSONArray json = new JSONArray();
						for(int i = 0 ; i < mBluetoothAddresses.size();i++){
							json.put(mBluetoothAddresses.get(i));
						}
						callback.run(ICallback.SUCCESS, "", json.toString());
					}else{
						callback.run(ICallback.SUCCESS, "没找到蓝牙设备", "");
					}
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    // This also catches an exception thrown by the SUCCESS callback itself, in
                    // which case the same callback is then called again with ERROR.
                    callback.run(ICallback.ERROR, e.getMessage(), "");
                }
            }
        };

        waitThread.start();

    }
	/**
	 * Accepts the address with or without brackets: "[00:11:22:33:44:55]" becomes
	 * "00:11:22:33:44:55". Both paths end in a device query. In service state 3 it is sent at
	 * once; otherwise mHandler sends it when message 1 arrives with arg1 3. chaxueNewshebeiOnback
	 * then answers the callback.
	 */
	public void connectDevice(String MAC,final ICallback callback){
		this.MAC = MAC;
		type = "1";
		this.callback = callback;
		String trimmed=MAC.replace("[","");
		String address=trimmed.replace("]","");
		Log.e("YSAdapter","mbtService.getState():"+mbtService.getState());
		try {
			if (mbtService.getState() == 3){
				CMDUtils.chaxueshebei(mbtService,true);
			} else {
				// A running scan slows connection setup, so it is stopped before connecting.
				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}
				Log.d("YSAdapter","bluetoothAdapter.isEnabled():"+bluetoothAdapter.isEnabled());
				if (bluetoothAdapter.isEnabled()) {
					// getRemoteDevice throws IllegalArgumentException for a malformed address; the
					// catch below turns that into an ERROR reply.
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

					mbtService.connect(device);
				} else {
					callback.run(ICallback.ERROR, "蓝牙未开启", new JSONObject().toString());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}
    /**
     * Stores the callback without calling it, so later mHandler events such as message 1 with arg1
     * 5 report to this caller. The service is stopped only when its state is 3.
     */
    public void disConnect(final ICallback callback) {
        this.callback = callback;
        isDestroyed = true;
        if (mbtService != null && mbtService.getState() == 3) {
            mbtService.stop();
        }

    }
	/**
	 * Unregisters mStatusReceive, stops the service when its state is 3, then reports SUCCESS. A
	 * second call throws from unregisterReceiver because the receiver is no longer registered.
	 */
	public void destroyBlueDevice(final  ICallback callback ) {
		Log.d("YSAdapter","onDestroy");
		context.unregisterReceiver(mStatusReceive);
		isDestroyed = true;
        if (mbtService != null && mbtService.getState() == 3) {
            mbtService.stop();
        }
		callback.run(ICallback.SUCCESS,"销毁蓝牙成功","");
	}

    /**
     * Removing any pending message 6 first means repeated calls push the 30-second deadline back
     * instead of stacking timers. Message 6 then fires 30 s after the last call, and mHandler
     * stops the service if its state is 3.
     */
    private void resetHandler() {
        mHandler.removeMessages(6);
        Message message = new Message();
        message.what = 6;
        mHandler.sendMessageDelayed(message, 30 * 1000);
    }


    /**
     * 采集数据
     */
    public void caijishuju (ICallback callback){
        // The decoded reply reaches caijishujuOnback, which answers the callback stored here.
        type = "1";
        this.callback = callback;
        Log.d("YSAdapter","采集数据");
        CMDUtils.caijishuju(mbtService, true);
    }
	/**
	 * On success, answers the current callback with every decoded field plus mStatus; on failure,
	 * with mStatus alone. This is also reached after jieshufeilvOnback succeeds, and after a
	 * device query with charge 3 for macType 2, 3 or 4, because those paths send the collect
	 * command themselves.
	 */
	@Override
	public void caijishujuOnback(boolean b,String timeid,int mproductid, int mdeviceid, int maccountid,String accounttypeString, int usercount,String ykmoneyString,String consumeMoneString,String rateString,String macString) {
		try{
			if (b){
				Log.d("YSAdapter","数据采集成功");
				Log.d("YSAdapter","采集到的用户账户：maccountid:"+maccountid);
				JSONObject json = new JSONObject();
				json.put("mStatus", mStatus);
				json.put("timeid", timeid);
				json.put("mproductid",mproductid);
				json.put("mdeviceid",mdeviceid);
				json.put("maccountid",maccountid);
				json.put("accounttypeString",accounttypeString);
				json.put("usercount",usercount);
				json.put("ykmoneyString",ykmoneyString);
				json.put("consumeMoneString",consumeMoneString);
				json.put("rateString",rateString);
				json.put("macString",macString);
				callback.run(ICallback.SUCCESS, "", json.toString());
			}else{
				JSONObject json = new JSONObject();
				json.put("mStatus",mStatus);
				callback.run(ICallback.ERROR, "", json.toString());
				Log.d("YSAdapter","数据采集失败");
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}
    /**
     * 结束消费
     */
    public void jieshufeilv(ICallback callback) {
        // The reply goes to jieshufeilvOnback, which on success sends the collect command. This
        // callback therefore ends up receiving caijishujuOnback's data.
        type = "1";
        this.callback = callback;

        //结束消费
        CMDUtils.jieshufeilv(mbtService, true);
    }

    /**
     * 查询设备
     */
    public void chaxunshebei( ICallback callback){
        // mStatus is preset to 31 so the reply still carries that value when its macType and
        // charge match no case in chaxueNewshebeiOnback. type "3" selects AnalyTools for the
        // reply.
        mStatus = 31;
        type = "3";
        this.callback=callback;

        CMDUtils.chaxueshebei(mbtService, true);
    }
    /**
     * Saves the device ids, buffers and type for later commands, maps macType and charge to
     * mStatus, and answers the callback with all of them. Pairs with no case leave mStatus
     * unchanged, for example macType 5, or macType 2 with charge 2. Worked case: macType 1, charge
     * 3 and lType 0 give mStatus 998 and wtype "1&0".
     */
    @Override
    public void chaxueNewshebeiOnback(boolean b, int charge,int mdeviceid, int mproductid, int maccountid, byte[] macBuffer, byte[] tac_timeBuffer, int macType, int lType,int constype,int macTime) {
        mac_buffer = macBuffer;
        tac_Buffer = tac_timeBuffer;
        logger.debug("YSAdapter","mdeviceid:"+mdeviceid);
        logger.debug("YSAdapter","mproductid:" + mproductid);
        logger.debug("YSAdapter","查询到的用户账户maccountid:"+maccountid);
        logger.debug("YSAdapter","macType:" + macType);
        logger.debug("YSAdapter","lType:" + lType);
        logger.debug("YSAdapter","charge:" + charge);
        productId=mproductid;
        times = macTime;
        deviceId = mdeviceid;
        mBuffer = macBuffer;
        tac_Buffer = tac_timeBuffer;
        dType = constype;

        wtype = macType+"&"+lType;

        // For macType 0, 1, 4 and 6, charge 0, 1 and 2 give 31, 32 and 999, and charge 2 also
        // shows a toast. macType 3 matches for charge 0 and 1, but its charge 2 only shows the
        // toast. macType 2 uses 33 and 36 instead. Charge 3 gives 999 for macType 0 and 6, and 998
        // for 1 to 4.
        switch(macType){
            case 0:
                switch (charge){
                    case 0:
                        mStatus = 31;
                        break;
                    case 1:
                        mStatus = 32;
                        break;
                    case 2:
                        Toast.makeText(context,"刷卡消费中",Toast.LENGTH_SHORT).show();
                        mStatus = 999;
                        break;
                    case 3:
                        mStatus= 999;
                        break;
                }
                break;
            case 1:
                switch (charge){
                    case 0:
                        mStatus = 31;
                        break;
                    case 1:
                        mStatus = 32;
                        break;
                    case 2:
                        Toast.makeText(context,"刷卡消费中",Toast.LENGTH_SHORT).show();
                        mStatus = 999;
                        break;
                    case 3:
                        mStatus = 998;
                        break;
                }
                break;
            case 2:
                switch (charge){
                    case 0:
                        mStatus = 33;
                        break;
                    case 1:
                        mStatus = 36;
                        break;
                    case 2:
                        break;
                    case 3:
                        mStatus = 998;
                        // Besides setting 998, this sends the collect command. The callback is
                        // therefore answered twice: once below with the query result, and later
                        // from caijishujuOnback.
                        CMDUtils.caijishuju(mbtService, true);
                        break;
                }
                break;
            case 3:
                switch (charge){
                    case 0:
                        mStatus = 31;
                        break;
                    case 1:
                        mStatus = 32;
                        break;
                    case 2:
                        Toast.makeText(context,"刷卡消费中",Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        mStatus = 998;
                        CMDUtils.caijishuju(mbtService, true);
                        break;
                }
                break;
            case 4:
                switch (charge){
                    case 0:
                        mStatus = 31;
                        break;
                    case 1:
                        mStatus = 32;
                        break;
                    case 2:
                        mStatus = 999;
                        Toast.makeText(context,"刷卡消费中",Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        mStatus = 998;
                        CMDUtils.caijishuju(mbtService, true);
                        break;
                }
                break;
            case 5:
                break;
            case 6:
                switch (charge){
                    case 0:
                        mStatus = 31;
                        break;
                    case 1:
                        mStatus = 32;
                        break;
                    case 2:
                        Toast.makeText(context,"刷卡消费中",Toast.LENGTH_SHORT).show();
                        mStatus = 999;
                        break;
                    case 3:
                        mStatus = 999;
                        break;
                }
                break;
        }
        try{
            JSONObject json = new JSONObject();
            json.put("mStatus", mStatus);
            json.put("mproductid",mproductid);
            json.put("macTime",macTime);
            json.put("mdeviceid",mdeviceid);
            // new String decodes the raw bytes with the platform default charset (UTF-8 on
            // Android), so byte sequences that are not valid text are replaced rather than kept.
            json.put("macBuffer",new String (macBuffer));
            json.put("tac_timeBuffer",new String (tac_timeBuffer));
            json.put("wtype",wtype);
            json.put("dType",dType);
            json.put("charge",charge);
            json.put("macType",macType);
            callback.run(ICallback.SUCCESS, "", json.toString());
        }catch(Exception e){
            logger.error(e.getMessage(), e);
            callback.run(ICallback.ERROR, e.getMessage(), "");
        }
    }


        /**
         * startDeal and stopDeal satisfy WaterCodeListener and take no action, so those
         * notifications reach no callback.
         */
        @Override
        public void startDeal(boolean b) {

        }
    @Override
    public void stopDeal(boolean b) {

    }
	/**
	 * 下发费率
	 */
	public void xiafafeilv(int mproductid,int userAccount,String macBuffer ,String tac_timeBuffer ,String role,String useCount,String perMoney,String paraTypeID,String rate,String minTime,String minMoney,String autoDisConTime,String minChargeUnit,String chargeMethod,ICallback callback){
		// Builds a DownRateInfo from the string arguments and sends it with the buffers saved by
		// the last device query. Money values and the rate are multiplied by 1000 and cast to int,
		// which truncates toward zero: perMoney "1.5" becomes 1500, and "0.0004" becomes 0. An
		// unparsable number throws NumberFormatException to the caller before anything is sent.
		type = "1";
		this.callback = callback;
		DownRateInfo  downRateInfo = new DownRateInfo();
		Log.d("YSAdapter",DigitalTrans.getTimeID());
		downRateInfo.ConsumeDT = DigitalTrans.getTimeID();
		downRateInfo.UseCount = Integer.valueOf(useCount);
		downRateInfo.PerMoney =(int)(Double.valueOf(perMoney) * 1000);
		downRateInfo.ParaTypeID =Integer.valueOf(paraTypeID);
		downRateInfo.Rate1 = (int)(Double.valueOf(rate) * 1000);
		// All three rate slots receive the same scaled rate.
		downRateInfo.Rate2 = (int)(Double.valueOf(rate) * 1000);
		downRateInfo.Rate3 = (int)(Double.valueOf(rate) * 1000);
		downRateInfo.MinTime = Integer.valueOf(minTime);
		downRateInfo.MinMoney = (int)(Double.valueOf(minMoney) * 1000);
		downRateInfo.ChargeMethod = Integer.valueOf(chargeMethod);
		downRateInfo.MinChargeUnit = Integer.valueOf(minChargeUnit);
		downRateInfo.AutoDisConTime = Integer.valueOf(autoDisConTime);
		// blueCode starts at 0, so the command is sent. Any other value is shown in a toast and
		// reported as ERROR at once.
		switch (blueCode){
			case 0:
				try {
					// Only IOException is caught here; the device's answer arrives later through
					// xiafafeilvOnback.
					CMDUtils.xiafafeilv(mbtService,true , downRateInfo, mproductid , userAccount, Integer.valueOf(role),mac_buffer,tac_Buffer);
				} catch (IOException e) {
					e.printStackTrace();
					callback.run(ICallback.ERROR, "下发费率失败", "");
				}
				break;
			default:
				Toast.makeText(context,"blueCode:"+blueCode,Toast.LENGTH_SHORT).show();
				callback.run(ICallback.ERROR, "下发费率失败", "");
				break;
		}

	}

	/**
	 * Sets mStatus to 32 on success or 42 on failure. Later replies keep carrying that value until
	 * something else changes it.
	 */
	@Override
	public void xiafafeilvOnback(boolean b) {

		try {
			if (b){
				Toast.makeText(context,"下发费率成功",Toast.LENGTH_SHORT).show();
				mStatus = 32;
				JSONObject json = new JSONObject();
				json.put("mStatus", mStatus);
				callback.run(ICallback.SUCCESS, "下发费率成功", json.toString());
			}else{
				Toast.makeText(context,"下发费率失败",Toast.LENGTH_SHORT).show();
				mStatus = 42;
				JSONObject json = new JSONObject();
				json.put("mStatus", mStatus);
				callback.run(ICallback.ERROR, "下发费率失败", json.toString());
			}
		}catch (Exception e){
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}
	/*
	 * 返回存储
	 */
	public void fanhuicunchu(String timeid,int mproductid, int mdeviceid, int maccountid,int usercount , ICallback callback){
		// An IOException reports ERROR at once; otherwise fanhuicunchuOnback answers later with
		// SUCCESS or ERROR and no data.
		type = "1";
		this.callback = callback;
		Log.d("YSAdapter","清理账单");
		try {
			CMDUtils.fanhuicunchu( mbtService ,true ,timeid,mproductid,mdeviceid,maccountid,usercount);
		} catch (IOException e) {
			e.printStackTrace();
			callback.run(ICallback.ERROR, "清除缓存失败", "");
		}
	}

    @Override
    public void fanhuicunchuOnback(boolean b) {
        try {
            if (b){
                Toast.makeText(context,"清除缓存成功",Toast.LENGTH_SHORT).show();
                callback.run(ICallback.SUCCESS, "清除缓存成功", "");
            }else{
                Toast.makeText(context,"清除缓存失败",Toast.LENGTH_SHORT).show();
                callback.run(ICallback.ERROR, "清除缓存失败", "");
            }
        }catch (Exception e){
            logger.error(e.getMessage(), e);
            callback.run(ICallback.ERROR, e.getMessage(), "");
        }
    }
	/**
	 * 获取系统时间后14位
	 */
	public static String getSystemTimeID() {
		// Formats the current time as 14 digits: a four-digit year, then month, day, 24-hour hour,
		// minute and second, each two digits. A new formatter per call avoids sharing
		// SimpleDateFormat, which is not thread-safe. Returns an empty string if formatting fails.
		String strs = "";
		long mill = System.currentTimeMillis();
		Date date = new Date(mill);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			strs = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strs;

	}

	/**
	 * On failure the callback gets ERROR with empty data, and no collect command is sent.
	 */
	@Override
	public void jieshufeilvOnback(boolean b, int maccountid) {
		Log.d("YSAdapter","结束消费b:" +b);
		if (b){
			CMDUtils.caijishuju(mbtService, true);
		}else{
			callback.run(ICallback.ERROR, "结束费率失败", "");
		}
	}

    /**
     * Same as getSystemTimeID but with a two-digit year, giving 12 digits.
     */
    public static String getTimeID() {
        String strs = "";
        Date date = new Date();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            strs = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strs;
    }


    /**
     * Registered without a Handler, so Android delivers these broadcasts on the main thread. It
     * fills the discovery lists that doDiscovery's waiting thread reads, and starts a connection
     * once pairing completes.
     */
    private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
         @Override
        public void onReceive(Context context, Intent intent) {
             //蓝牙开关状态变化
             if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                 // Falls back to 0 when the extra is missing; the switch below takes no action for
                 // any state.
                 int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                 switch (blueState) {
                     case BluetoothAdapter.STATE_TURNING_ON:

                         break;
                     default:
                         break;
                 }
             } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {	//蓝牙配对连接状态
                 final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                 switch (device.getBondState()) {		// 根据不同的返回码来作相应的处理
                     case BluetoothDevice.BOND_BONDING:
                         Log.d("YSAdapter", "正在配对");
                         break;
                     case BluetoothDevice.BOND_BONDED:
                         Log.d("YSAdapter", "配对结束");
                         // Connection progress for this device then arrives as message 1 on
                         // mHandler.
                         mbtService.connect(device);
                         break;
                     case BluetoothDevice.BOND_NONE:
                         Log.d("YSAdapter", "取消配对");
                         Toast.makeText(context, "配对失败", Toast.LENGTH_SHORT).show();
                         // Sets 41 without calling back, so the caller sees it only as mStatus in
                         // a later reply.
                         mStatus = 41;
                     default:
                         break;
                 }
             }else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                 BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                 // Looks the device up again by address so that the stored object comes from this
                 // adapter.
                 BluetoothDevice mDevice = bluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
                 if (mDevice != null && mDevice.getAddress() != null) {
                     String address = mDevice.getAddress();
                     Log.e("water", "ACTION_FOUND device = " + address);
                     // Only addresses whose first two characters are "00" are kept, each at most
                     // once: "00:1A:..." is added, while "AC:..." or a repeat is skipped. Devices
                     // and addresses are appended together so the two lists stay index-aligned.
                     String prefix = address.substring(0, 2);
                     if (prefix.equals("00") && !mBluetoothAddresses.contains(address)) {
						mBluetoothDevices.add(mDevice);
						mBluetoothAddresses.add(address);
					}
				}
			}
		}
	};

	private int i = 0;
	/**
	 * xiafafeilv sends the rate only while this is 0.
	 */
	private int blueCode = 0;

	/**
	 * 接收BluetoothService状态和数据的Handler
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// The no-argument Handler constructor binds to the Looper of the thread that first calls
		// getInstance. On a thread without a Looper it throws, and getInstance then returns null.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// arg1 carries a service state. 3 triggers the device query. 4 and 5 both answer
				// the callback with ERROR: 4 first sets 43, which 5 then overwrites with 42.
				case 1:
					switch (msg.arg1) {
						case 2:
							Log.d("YSAdapter", "链接中");
							break;
						case 3:
							Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show();
							CMDUtils.chaxueshebei(mbtService,true);
							break;
						case 4:
							mStatus = 43;
							Toast.makeText(context,"connect_Lost", Toast.LENGTH_SHORT).show();
							Log.e("YSAdapter","；连接丢失=connect_Lost");
							// 连接丢失后按连接失败处理
						case 5:
							mStatus = 42;
							Log.d("YSAdapter","连接失败");
							callback.run(ICallback.ERROR,"连接失败", new JSONObject().toString());
							break;
						default:
							break;
					}
					break;
				case 2:
					// Raw bytes read by the service. The parser is chosen by type, and parsed
					// results return through this object's listener methods.
					byte[] readBuf = (byte[]) msg.obj;
					if ("2".equals(type)) {
						AnalyAdminTools.analyWaterDatas(readBuf);

					} else if ("3".equals(type)) {
						AnalyTools.analyWaterDatas(readBuf);

					} else {
						AnalyTools.analyWaterDatas(readBuf);
					}
					break;
				case 12:
					// Each message takes one second off diff and splits the remainder by integer
					// division: 29000 gives 0 days, 0 hours, 0 minutes and 29 seconds.
					diff = diff - 1000;
					Log.d("YSAdapter","diff:"+diff);
					days = diff / (1000 * 60 * 60 * 24);
					hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
					minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
					seconds = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / (1000);
					if (minutes<10&&seconds<10) {

					}else if (minutes<10&&seconds>10){

					}else if (minutes>10&&seconds>10){

					}else if (minutes>10&&seconds<10){

					}
					break;
				case 6:// 超时：断开已建立的连接
					if (mbtService.getState() == 3) {
						mbtService.stop();
					}
					break;
			}
		}
	};

	/**
	 * Reaches the adapter only through a WeakReference, so a queued message cannot keep the
	 * adapter reachable. handleMessage reads what and otherwise leaves the message to the base
	 * Handler.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<YSAdapter> host;
		public static final int MSG_RECEIVED_SPEED		= 1;
		public static final int MSG_RECEIVED_STRING		= 2;
		public static final int MESSAGE_CLEAR			= 3;
		public static final int MSG_AUTO_WRITE_STARTED	= 4;
		public static final int MSG_AUTO_WRITE_SPEED	= 5;
		public static final int MSG_AUTO_WRITE_COMPLETED= 6;
		public static final int MSG_AUTO_CONNECT_STARTED= 7;
		public static final int MSG_AUTO_CONNECT = 8;
		public static final int MSG_AUTO_CONNECT_COMPLETED = 9;

		public MyHandler(YSAdapter view) {
			host = new WeakReference<YSAdapter>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			super.handleMessage(msg);
		}
	}
	/**
	 * Lets callers pick the parser for incoming bytes; "2" selects AnalyAdminTools. Every command
	 * method overwrites type with "1" or "3", so a value set here lasts only until the next
	 * command call.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
