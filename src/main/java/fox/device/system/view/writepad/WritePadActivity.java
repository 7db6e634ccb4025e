/*
 * Shows the signature pad as a dialog-sized window and returns where the drawing was saved.
 * onCreate reads a JSON "params" extra for window width, height and target file path, then sizes
 * the window. It then embeds a WritePad in the layout container and wires the clear, OK and cancel
 * buttons. OK writes the pad's cache bitmap to the path. Every button outcome except clear goes
 * through the private setResult overload, which stores a "result" text extra and finishes the
 * activity.
 */
package fox.device.system.view.writepad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import fox.core.util.BitmapUtil;
import fox.core.util.DisplayUtil;
import fox.device.system.R;

import org.json.JSONObject;
import org.json.JSONTokener;

//签名手写板事件处理

public class WritePadActivity extends Activity {
    private WritePad writePad;
	private String path;

	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_pad);
        //用户点击界面外部，不会消失
        this.setFinishOnTouchOutside(false);
        // -1 marks a dimension that the params did not set; it later selects the default share of
        // the display.
        int width=-1;
        int height=-1;
        Intent inIntent=getIntent();
        if(inIntent!=null){
			try {
				String params=inIntent.getStringExtra("params");
				JSONObject jsonParams=null;
				if(params!=null && params.length()>0){
					JSONTokener jsonParser = new JSONTokener(params);
					jsonParams = (JSONObject) jsonParser.nextValue();	
				}
				if(jsonParams!=null){
					if(jsonParams.has("width")){
						String value=jsonParams.getString("width");
						// A trailing % means a share of the screen, so "50%" on a 1080 px wide
						// screen gives 540 px; a plain number is taken as sp and converted to
						// pixels.
						if(value.endsWith("%")){
							double ratio=Double.parseDouble(value.substring(0, value.length()-1));
							ratio=ratio /100;
							int screenWidth=DisplayUtil.getScreenWidth();
							width=(int) (screenWidth*ratio);
						}else{
							width = jsonParams.getInt("width");
							width=DisplayUtil.sp2px(this, width);
						}
					}
					if(jsonParams.has("height")){
						String value=jsonParams.getString("height");
						if(value.endsWith("%")){
							double ratio=Double.parseDouble(value.substring(0, value.length()-1));
							ratio=ratio /100;
							int screenHeight=DisplayUtil.getScreenHeight();
							height=(int) (screenHeight*ratio);
						}else{
							height = jsonParams.getInt("height");
							height=DisplayUtil.sp2px(this, height);
						}
					}
					if(jsonParams.has("path")){
						path=jsonParams.getString("path");
					}
				}
			} catch (Exception e) {
				// Any parse error stops the reading of further keys; values already set are kept,
				// and the rest fall back to defaults.
				Log.e("wirtePad",e.getMessage(),e);
			}
        }
        @SuppressWarnings("deprecation")
		WindowManager windowManager = this.getWindowManager();
        Display display = windowManager.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();  //获取对话框当前的参数值
        Point size=new Point();
        display.getSize(size);
        // Unset sizes default to 70% of display height and 80% of display width, so a display 1920
        // px tall gives a window 1344 px tall.
        if(height==-1){
        	layoutParams.height = (int) (size.y * 0.7);   //高度设置为屏幕的0.7
        }else{
        	layoutParams.height=height;
        }
        if(width==-1){
        	layoutParams.width = (int) (size.x * 0.8);    //宽度设置为屏幕的0.8
        }else{
        	layoutParams.width=width;
        }
        
        layoutParams.alpha = 1.0f;      //设置本身透明度
        // A zero dim amount leaves whatever is behind the window undarkened.
        layoutParams.dimAmount = 0.0f;      //设置黑暗度
        getWindow().setAttributes(layoutParams);     //设置生效
        
        writePad = new WritePad(this);
        FrameLayout writePadContainer = findViewById(R.id.tablet_view);
        writePadContainer.addView(writePad);
        writePad.requestFocus();
        
        Button clearBtn = findViewById(R.id.tablet_clear);
        clearBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				writePad.clear();
			}
        });
        
        Button okBtn = findViewById(R.id.tablet_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every OK outcome reports RESULT_OK, including a save failure or a missing path,
				// so the caller can tell them apart only by the message text.
				if(path!=null && path.length()!=0){
					try {
						Bitmap bmp = writePad.getCacheBitmap();
						BitmapUtil.saveBitmap(bmp, path);
						setResult(Activity.RESULT_OK, path);	
					} catch (Exception e) {
						Log.e("writepad",e.getMessage(),e);
						setResult(Activity.RESULT_OK,e.getMessage());	
						
					}
				}else{
					setResult(Activity.RESULT_OK,"文件路径不存在");
				}
			}
        });        
        Button cancelBtn = findViewById(R.id.tablet_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED, "取消");
			}
        });
    }
	
    /**
     * Overload taking a text message: it logs the message, stores it as the "result" extra, sets
     * the result and closes the activity, so each OK or cancel press ends the screen.
     */
    private void setResult(int code, String message){
    	Log.e("result","code:"+code+",message:"+message);
		Intent data = new Intent();
		data.putExtra("result", message);
		setResult(code, data);
		finish();	
	}
     
    /**
     * Returns true without adding any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
