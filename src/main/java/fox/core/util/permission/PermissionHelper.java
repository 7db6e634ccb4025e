/*
 * Requests Android runtime permissions through the platform IntentInvoker in two ways: one blocks
 * the caller until results arrive, the other reports later through a PermissionCallback. Both
 * first drop permissions that ContextCompat.checkSelfPermission already reports as granted, and
 * they report success at once when none remain. The blocking form coordinates the waiting caller
 * and the result listener with a static lock and a per-call Condition, and passes the result
 * through a shared one-element array. isPermissionGranted is a standalone check over a
 * grant-result array.
 */
package fox.core.util.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import fox.core.IntentInvoker;
import fox.core.PermissionListener;
import fox.core.Platform;
import fox.core.UIEventExecutor;
import fox.core.util.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PermissionHelper {
	/**
	 * Shared by every blocking call. Each call creates its own Condition from this lock, so a
	 * listener's signalAll wakes only the caller that made that request.
	 */
	private static Lock lock = new ReentrantLock();

	//动态申请权限，阻塞等待授权结果
	public static boolean requestPermissions(String[] permissions,String[] rationales){
		// rationales is read at the same index as permissions, so it must be at least as long for
		// every permission that is not yet granted. The method returns true when the input is null
		// or empty, or when everything is already granted.
		boolean res = true;
		if(permissions == null || permissions.length == 0){
			return res;
		}
		
		Platform platform = Platform.getInstance();
		final IntentInvoker intentInvoker = platform.getIntentInvoker();
        Context context = platform.getContext();
        final List<String> permissionList = new ArrayList<>();
        final List<String> rationaleList = new ArrayList<>();
        // rationaleList is kept parallel to permissionList, so a position in grantResults can be
        // mapped back to the rationale for that permission.
        for(int i=0; i < permissions.length; i++) {
            int hasPermission = ContextCompat.checkSelfPermission(context, permissions[i]);
            if(hasPermission != PackageManager.PERMISSION_GRANTED){
                permissionList.add(permissions[i]);
                rationaleList.add(rationales[i]);
            }
        }
        if(permissionList.size() > 0){
        	// null means no result has arrived yet, and the wait loop below depends on that. The
        	// array lets the anonymous listener write the value.
        	final Boolean[] granted = new Boolean[1];
            final Condition condition = lock.newCondition();
        	// The request is issued from a separate thread, while this thread blocks on the
        	// condition until the listener sets granted[0].
        	new Thread(){
        		public void run(){
                    String[] perms = permissionList.toArray(new String[0]);
                    int requestCode = intentInvoker.getRequestCode();
                    PermissionListener permissionListener = new PermissionListener() {
						@Override
						public void onRequestPermissionsResult(int requestCode,	String[] permissions, int[] grantResults) {
							lock.lock();
							try{
								// The result starts as true. Empty results, or any entry that is
								// not granted, turn it false. For example, {GRANTED, DENIED} gives
								// false and shows rationaleList.get(1) before the waiter is
								// signalled.
								granted[0] = true;
								if(grantResults == null || grantResults.length == 0){
									granted[0] = false;
								}else{
									for(int i=0; i < grantResults.length; i++){
										if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
											granted[0] = false;
											String rationale = rationaleList.get(i);
											AlertDialog.show("警告", rationale, new String[]{"确定"}, new int[]{0});
										}
									}
								}
								
								condition.signalAll();
							}finally{
								lock.unlock();
							}
						}
                    };
                    intentInvoker.requestPermissions(perms, requestCode, permissionListener);
        		}
        	}.start();
            // The result is looked at under the lock, so a signal given before the wait is not lost.
            lock.lock();
            try{
                // The loop re-checks the flag after each wakeup, so a spurious wakeup does not end
                // the wait early.
                while(granted[0] == null){
                    condition.await();
                }
            }catch(Exception e){
            }finally {
                lock.unlock();
            }
        	res = granted[0];
        }
		
		return res;
	}
	
	/**
	 * Returns false for null or empty input, and true only when every entry is PERMISSION_GRANTED.
	 * For example, {GRANTED, GRANTED} gives true, and {GRANTED, DENIED} stops at index 1 and gives
	 * false.
	 */
	public static boolean isPermissionGranted(int[] grantResults){
        boolean res = false;
        if(grantResults != null && grantResults.length > 0){
            res = true;
            for(int i=0; i < grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    res = false;
                    break;
                }
            }
        }
        return res;
    }
     
    /**
     * Returns at once; the outcome is delivered later through permissionCallback. With null or
     * empty input, onPermissionGranted receives that same array.
     */
    public static void requestPermissions(String[] permissions,final String rationale,final PermissionCallback permissionCallback){
		if(permissions == null || permissions.length == 0){
			permissionCallback.onPermissionGranted(permissions);
		}else{
            Platform platform = Platform.getInstance();
            final IntentInvoker intentInvoker = platform.getIntentInvoker();
            final Activity activity = platform.getMainActivity();
            List<String> permissionList = new ArrayList<>();
            for(int i=0; i < permissions.length; i++) {
                int hasPermission = ContextCompat.checkSelfPermission(activity, permissions[i]);
                if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissions[i]);
                }
            }
            if(permissionList.size() > 0){
                int requestCode = intentInvoker.getRequestCode();
                final String[] requested = permissionList.toArray(new String[0]);
                // Handles each result, including results from retries started from the dialog. The
                // permissions passed to the callback are the ones named in this result, not the
                // caller's original array.
                final PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode,	String[] permissions, int[] grantResults) {
                        List<String> permList = new ArrayList<>();
                        for(int i=0; i < grantResults.length; i++){
                            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                                permList.add(permissions[i]);
                            }
                        }
                        if(permList.size() == 0){
                            permissionCallback.onPermissionGranted(permissions);
                        }else{
                            String[] perms = permList.toArray(new String[0]);
                            // isTip ends true only if shouldShowRequestPermissionRationale is true
                            // for every denied permission, and the loop stops at the first false.
                            // For example, if two are denied and the second returns false, the
                            // request is declined without a dialog.
                            boolean isTip = false;
                            for(int i=0; i < perms.length; i++){
                                String perm = perms[i];
                                isTip = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
                                if(!isTip){
                                    break;
                                }
                            }
                            // The dialog appears only when a non-empty rationale exists and every
                            // denied permission allows a rationale. In every other case the
                            // request is declined at once.
                            if(isTip && rationale != null && rationale.length() > 0){
                                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity).setIcon(android.R.drawable.btn_dialog).setTitle("警告").setMessage(rationale);
                                builder.setPositiveButton("取消", new  DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        permissionCallback.onPermissionDeclined(permissions);
                                    }
                                });
                                // Retrying reuses this same listener, so the retry's result goes
                                // through the same checks and can show the dialog again. Each
                                // retry gets a fresh request code.
                                final PermissionListener listener = this;
                                builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int requestCode = intentInvoker.getRequestCode();
                                        intentInvoker.requestPermissions(requested, requestCode, listener);
                                    }
                                });
                                final UIEventExecutor uiEventExecutor = platform.getUIEventExecutor();
                                // The dialog is created and shown on the UI thread, either
                                // directly or posted through uiEventExecutor. Because it is not
                                // cancelable, one of the two buttons must be chosen.
                                if(uiEventExecutor.isUIThread()) {
                                    Dialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }else{
                                    uiEventExecutor.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Dialog dialog = builder.create();
                                            dialog.setCancelable(false);
                                            dialog.show();
                                        }
                                    });
                                }
                            }else{
                                permissionCallback.onPermissionDeclined(permissions);
                            }
                        }
                    }
                };
                intentInvoker.requestPermissions(requested, requestCode, permissionListener);
            }else{
                permissionCallback.onPermissionGranted(permissions);
            }
        }
    }

}
