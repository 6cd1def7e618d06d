package m.client.library.addon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.VideoView;

public class CustomVideoView extends VideoView{ 
  // 전체화면의 폭과 높이
  private int mFullScreenWidth; 
  private int mFullScreenHeight; 
  private DisplayMode displayMode = DisplayMode.ORIGINAL;
        
  // 원본 또는 전체화면의 모드 형태
  public static enum DisplayMode { 
      ORIGINAL, FULL_SCREEN 
  }; 
        
  // 위젯을 초기화한다.(기본값은 원본 형태)
  public CustomVideoView(Context context) { 
      super(context); 
  } 
    
  public CustomVideoView(Context context, AttributeSet attrs) { 
      super(context, attrs); 
      DisplayMetrics dm = new DisplayMetrics();
      ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);            
      mFullScreenWidth = dm.widthPixels; 
      mFullScreenHeight = dm.heightPixels; 
  } 
    
  /**
   * This constructor and the two-argument one record the display size. With the one-argument
   * constructor, both stay 0, and FULL_SCREEN then skips the aspect fit.
   */
  public CustomVideoView(Context context, AttributeSet attrs, int defStyle) { 
      super(context, attrs, defStyle); 
      DisplayMetrics dm = new DisplayMetrics();
      ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);            
      mFullScreenWidth = dm.widthPixels; 
      mFullScreenHeight = dm.heightPixels; 
  } 
  
  // onMeasure를 재정의한다.
  @Override 
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
      // 원본 형태일 때는 전달받은 폭과 높이 값으로 설정한다.
      if (displayMode == DisplayMode.ORIGINAL) { 
    	  super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
            
      // 전체화면 형태일 때는 폭과 높이를 화면 크기로 설정한다.
      } else if (displayMode == DisplayMode.FULL_SCREEN){
          // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the display size
          // only when UNSPECIFIED.
          int width = getDefaultSize(mFullScreenWidth, widthMeasureSpec);
          int height = getDefaultSize(mFullScreenHeight, heightMeasureSpec);
            
          // 원래의 화면 형태유지 로직
          if (mFullScreenWidth > 0 && mFullScreenHeight > 0) {
                  
              // Shrinks one side to keep the display's aspect ratio. For a 1080x1920 display
              // offered 1080x1080, width becomes 1080*1080/1920 = 607.
              if ( mFullScreenWidth * height > width * mFullScreenHeight ) {
                    height = width * mFullScreenHeight / mFullScreenWidth;
              } else if ( mFullScreenWidth * height < width * mFullScreenHeight ) {
                    width = height * mFullScreenWidth / mFullScreenHeight;
              } 
           }
          setMeasuredDimension(width, height);

      }
        
  } 
  
  
  /**
   * 동영상 화면 크기를 조정한다.
   * @param w 변경될 화면크기 폭
   * @param h 변경될 화면크기 높이
   */
  public void changeVideoSize(int w, int h){ 
      SurfaceHolder holder = getHolder();
      
      holder.setFixedSize(w,h);
      requestLayout(); 
      invalidate(); 
  }
  
  
  /**
   * 화면의 형태를 전체화면 또는 오리지널 모드로 변경한다
   * @param mode
   */
  public void setDisplayMode(DisplayMode mode){
      // Acts only on a real change. The surface is fixed to the display size in either mode.
      if (!displayMode.equals(mode)){
          displayMode = mode;
          getHolder().setFixedSize(mFullScreenWidth,mFullScreenHeight);
          // 변경된 모드로 Layout을 다시 배치한다.
          requestLayout(); 
          invalidate(); 
      }
  }
  
}
