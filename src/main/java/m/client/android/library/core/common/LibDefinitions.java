package m.client.android.library.core.common;

import android.content.Context;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * Holds only constant groups, plus one method that fills the message strings from resources.
 */
public final class LibDefinitions {

	/**
	 * 0xF000 is 61440, one below ACTY_BASE, the first libactivities code.
	 */
	public static final int LAYOUT_MAINVIEW_ID = 0xF000;

	/**
	 * These fields are not final and keep their initial values until setLibDefinitionsMessage
	 * runs. Call it with a context before any of them is shown.
	 */
	public static class messages {
		/** 네트워크 연결 오류 알림 메시지 */
        public static String ERROR_MSG_CANT_FIND_NETWORK = "";
		/** 네트워크 통신시 대기시간 초과 오류 알림 메시지 (읽기 or 쓰기) */
        public static String ERROR_MSG_WAITING_TIMEOUT = "";
		/** 네트워크 통신중 오류 발생시 알림 메시지 */
        public static String ERROR_MSG_TRANSFERING_NETWORK = "";
		/** 네트워크 URL이 잘못되었을시 오류 메시지 */
        public static String ERROR_MSG_URL_ERROR = "";
		/** 내부 네트워크 처리 오류 메시지 */
        public static String ERROR_MSG_INTERNAL_NETWORK = "";
    }

	/**
	 * messages에 선언된 오류 메시지를 리소스 문자열로 설정합니다.
	 * 
	 * @param context
	 */
	public static void setLibDefinitionsMessage(Context context) {
		// Resources are looked up by their name string. Renaming a string resource breaks this
		// line without any compile error.
		messages.ERROR_MSG_CANT_FIND_NETWORK = CommonLibUtil.getResourceString(context, "mp_network_connection_error");
		messages.ERROR_MSG_WAITING_TIMEOUT = CommonLibUtil.getResourceString(context, "mp_network_timeout");
		messages.ERROR_MSG_TRANSFERING_NETWORK = CommonLibUtil.getResourceString(context, "mp_network_error");
		messages.ERROR_MSG_URL_ERROR = CommonLibUtil.getResourceString(context, "mp_network_url_error");
		messages.ERROR_MSG_INTERNAL_NETWORK = CommonLibUtil.getResourceString(context, "error_msg_internal_network1");
	}

	/**
	 * PDA의 네트워크 연결 방식
	 * 
	 */
    public static final class network {
    	/** 휴대폰 네트워크 */
    	public static final int MOBILE = 0;
    	/** WIFI */
    	public static final int WIFI = 1;
    	/** 와이브로 */
    	public static final int WIBRO = 2;
    	/** BLUETOOTH */
    	public static final int BLUETOOTH = 3;
    	/** 지정하지 않음 */
    	public static final int DEFAULT = -1;
	}

    /**
     * 화면 모드 선언
     * 
     */
    public static final class orientation {
    	/** Portrait + Landscape */
		public static final int DEFAULT = 0;
		/** Portrait */
		public static final int PORT = 1;
    	/** Landscape */
		public static final int LAND = 2;
		/** All */
		public static final int ALL = 3;		
		/** Landscape Reverse */
		public static final int LAND_REVERSE = 4;
		/** Portrait Reverse */
		public static final int PORT_REVERSE = 5;
	}

	/**
	 * 액션 (이동페이지 페이지 스태킹 제어) 선언
	 * 
	 */
	public static final class constants {
		/** 보통 */
		public static final int ACTY_NORMAL = 0;
		/** 중복불허 */
		public static final int ACTY_SINGLE_TOP = 1;
		/** 새 태스크 */
		public static final int ACTY_NEW_TASK = 2;
		/** 이전 태스크와 연결하지 않음 */
		public static final int ACTY_NO_HISTORY = 3;
		/** 태스크 위로 */
		public static final int ACTY_REORDER_TO_FRONT = 4;
		/** 태스크 지우기 */
		public static final int ACTY_CLEAR_TOP = 5;

		/** 페이지 로딩 상태 INIT */
        public static final int PAGE_LOAD_STAUTS_INIT = 0;

		/** Back 변경시 */
        public static final int PAGE_LOAD_STAUTS_NORMAL = 1;

		/** 멀티 네비게이션 전환 */
		public static final int PAGE_LOAD_STAUTS_TAB			= 2;

		/** 앞으로가기 , 뒤로 가기 없이 로딩 */
		public static final int PAGE_LOAD_STAUTS_REPLACE		= 3;
		
		/** 최초 로딩 */
		public static final int FIRST_LOAD						= 0;
		/** 버전 체크 */
		public static final int VERSION_CHECK					= 1;
		/** 초기화 끝 */
		public static final int ENDED_INITIALIZ					= 2;
		
		/**
		 * Like the other groups in this class, these values start at 0, so a value has meaning
		 * only within its own group. The same number is reused by ACTY_, PAGE_LOAD_STAUTS_,
		 * FIRST_LOAD and TRANS_KIND_.
		 */
		public static final int TAB_INIT_ONINIT					= 0;
		public static final int TAB_INIT_ONRESTORE				= 1;
		public static final int TAB_BACK_PAGE				    = 2;
		
		
		/**
		 * 커스톰 다운로드
		 */
		public static final int TRANS_KIND_UPLOAD = 0;
		/**
		 * Continues from TRANS_KIND_UPLOAD = 0 above.
		 */
		public static final int TRANS_KIND_DOWNLOAD = 1;
		public static final int TRANS_KIND_DOWNLOADLIST_INFO = 2;

	}
	
	/** 본어플리케이션에서 쓰이는 상수값들 문자열로 정리...*/
	public static final class strings {
		
		/**
		 * Each key string equals its field name. The trailing comments give the expected values.
		 */
		public static final String KEY_USE_LOCAL_SERVER = "KEY_USE_LOCAL_SERVER";// m-Portal 에서의 Local host 사용 여부, true / false
		// 파일 업로드시 progress dialog 사용
		public static final String KEY_USE_FILE_PROGRESS = "KEY_USE_FILE_PROGRESS";
		// 파일업로드 progress dialog의 취소 버튼 활성/ 비활성화, true / false
		public static final String FILE_UPLOAD_PROGRESS_CANCELABLE = "FILE_UPLOAD_PROGRESS_CANCELABLE";
		/**
		 * These are the same three paths as APP_LICENSE_MCORE_PATH, APP_LICENSE_MORPHEUS_PATH and
		 * APP_LICENSE_ABLE_PATH below. Change both places together.
		 */
		public static final String[] APP_LICENSE_PATH = {"res/mcore.mobile.lic", "res/morpheus.mobile.lic", "res/able.mobile.lic"};//어플리케이션 라이센스 경로....
		/**
		 * Each value equals its field name, so the value can be compared directly with the name
		 * used elsewhere.
		 */
		public static final String NATIVE						= "NATIVE";
		public static final String UI_THREAD					= "UI_THREAD";
		public static final String COMMON						= "COMMON";
		
		public static final String WEB							= "WEB";
		/**
		 * This path is relative, like the res/ paths below.
		 */
		public static final String APP_WNINTERFACE_PATH = "wni/wnInterface.js";//wni 파일 위치 경로...

		public static final String MOVIE						= "MOVIE";
		public static final String VIDEO						= "VIDEO";
		public static final String PHOTO						= "PHOTO";
		public static final String VOICE						= "VOICE";
		
		public static final String ALL							= "ALL";

		/**
		 * The suffix includes the leading dot, so append it directly to a file name.
		 */
		public static final String CIPHER_EXT_NAME				= ".enc";
		
		/**
		 * This is a key name, not a setting value. The value equals the field name.
		 */
		public static final String CACHE_ENABLE = "CACHE_ENABLE";

		/** Rooting Check File Path */
		public static final String APP_ROOTING_CHECK_PATH = "native/checkrooting.plist";

		/** Application-level Manifest Files */
		public static final String MANIFEST_PATH = "res/www/Manifest.xml";
		/** Application-level Manifest Files Multipath */
		public static final String MANIFEST_MULTIPATH = "res/Manifest.xml";
		public static final String APP_MANIFEST_MULTIPATH = "res/AppManifest.xml";
		public static final String APP_MANIFEST_PATH	= "res/www/AppManifest.xml";
		/**
		 * Lists all four manifest paths declared above. A new manifest path must be added here as
		 * well.
		 */
		public static final String[] MANIFEST_FILES = {MANIFEST_PATH, MANIFEST_MULTIPATH, APP_MANIFEST_PATH, APP_MANIFEST_MULTIPATH};

		public static final String APP_LICENSE_MCORE_PATH = "res/mcore.mobile.lic";
		public static final String APP_LICENSE_MORPHEUS_PATH = "res/morpheus.mobile.lic";
		public static final String APP_LICENSE_ABLE_PATH	 = "res/able.mobile.lic";
		
		/**
		 * This is a key name that equals the field name.
		 */
		public static final String RESOURCE_REMOVE_DELAY_TIME = "RESOURCE_REMOVE_DELAY_TIME";
	}
	
	/**
	 * 화면 전환 애니메이션 효과 선언
	 * 
	 */
	public static final class animations {
		/** 없음 */
		public static final int ANI_NONE = 0;
		/** 기본 슬라이드 효과 */
		public static final int ANI_DEFAULT = 1;
		/** 좌 -> 우 슬라이드 */
		public static final int ANI_SLIDE_LEFT = 2;
	    /** 우 -> 좌 슬라이드 */
		public static final int ANI_SLIDE_RIGHT = 3;
		/** 상 -> 하 슬라이드 */
		public static final int ANI_SLIDE_TOP = 4;
		/** 하 -> 상 슬라이드 */
		public static final int ANI_SLIDE_BOTTOM = 5;
		
		/**
		 * Zoom, fade and modal effects follow the slide values without a gap, up to 12. string_ani
		 * has an entry with the same field name for each value here; add new effects to both
		 * classes.
		 */
		public static final int ANI_ZOOM_IN = 6;
		public static final int ANI_ZOOM_OUT = 7;

		public static final int ANI_FADE = 8;

		public static final int ANI_MODAL_UP = 9;
		public static final int ANI_MODAL_DOWN = 10;
		public static final int ANI_MODAL_LEFT = 11;
		public static final int ANI_MODAL_RIGHT = 12;
			
	}
	
	/**
	 * Page 전환 애니메이션 string 값
	 * 
	 */
	public static final class string_ani {
		/** 없음 */
		public static final String ANI_NONE = "NONE";
		/** 기본 슬라이드 효과 */
		public static final String ANI_DEFAULT = "DEFAULT";
		/** 좌 -> 우 슬라이드 */
		public static final String ANI_SLIDE_LEFT = "SLIDE_LEFT";
	    /** 우 -> 좌 슬라이드 */
		public static final String ANI_SLIDE_RIGHT = "SLIDE_RIGHT";
		/** 상 -> 하 슬라이드 */
		public static final String ANI_SLIDE_TOP = "SLIDE_TOP";
		/** 하 -> 상 슬라이드 */
		public static final String ANI_SLIDE_BOTTOM = "SLIDE_BOTTOM";
		
		/**
		 * Each string equals the field name without the ANI_ prefix, for example ANI_ZOOM_IN is
		 * "ZOOM_IN".
		 */
		public static final String ANI_ZOOM_IN = "ZOOM_IN";
		public static final String ANI_ZOOM_OUT = "ZOOM_OUT";

		public static final String ANI_FADE = "FADE";

		public static final String ANI_MODAL_UP = "MODAL_UP";
		public static final String ANI_MODAL_DOWN = "MODAL_DOWN";
		public static final String ANI_MODAL_LEFT = "MODAL_LEFT";
		public static final String ANI_MODAL_RIGHT = "MODAL_RIGHT";
			
	}

	/**
	 * LIB 액티비티 코드
	 *
	 */
	public static final class libactivities {

		/** 공통 액티비티 */
		public static final int ACTY_BASE   =  0xF001;//61441
		/** 메인 액티비티 */
		public static final int ACTY_MAIN	=  0xF002;//61442
		/** 서브 액티비티 */
		public static final int ACTY_SUB    =  0xF003;//61443
		/** 이미지 선택 액티비티 */
		public static final int ACTY_IMAGE_PICKER  =  0xF004;//61444
		/** 동영상 액티비티 */
		public static final int ACTY_MOVIE_PICKER   =  0xF005;//61445
		/** 이미지 리스트(Simple) 액티비티 */
		public static final int ACTY_LISTIMAGE1   =  0xF006;//61446
		/** 이미지 리스트(Detail) 액티비티 */
		public static final int ACTY_LISTIMAGE2   =  0xF007;//61447
		/** 사진 찍기 액티비티 */
		public static final int ACTY_TAKE_PHOTO   =  0xF008;//61448
		/** 동영상 찍기 액티비티 */
		public static final int ACTY_TAKE_MOVIE   =  0xF009;//61449
		/** 음성 녹음 액티비티 */
		public static final int ACTY_TAKE_VOICE   =  0xF00A;//61450
		/** 동영상보이기 액티비티 */
		public static final int ACTY_VIDEO_VIEW     =  0xF00B;//61451
		/** 빌트인 브라우저 액티비티 */
		public static final int ACTY_WEBBROWSER     =  0xF00C;//61452
		/** 보안 키패드 액티비티 */
		public static final int ACTY_SECU_KEYBOARD     =  0xF00D;//61453
		/** 음성 선택 액티비티 */
		public static final int ACTY_VOICE_PICKER     =  0xF00E;//61454
		/** 보이지 않는 액티비티 */
		public static final int ACTY_TRANSPARENT     =  0xF00F;//61455
		/** 시작 페이지 액티비티 */
		public static final int ACTY_START_PAGE     =  0xF010;//61456
		/** 오디오 재생 액티비티 */
		public static final int ACTY_AUDIO_PLAY   =  0xF018;//61464
		/** 전화 걸기 액티비티 */
		public static final int SYS_CALL     =  0xF011;//61457
		/** 마켓으로 전화 걸기 액티비티 */
		public static final int SYS_CALL_MARKET     =  0xF012;//61458
		/** 다른 어플을 실행하는 액티비티 */
		public static final int SYS_ANOTHER_APP     =  0xF013;//61459
		/** 지도를 실행하는 액티비티 */
		public static final int SYS_CONNECT_MAP     =  0xF014;//61460
		/** 이메일을 실행하는 액티비티 */
		public static final int SYS_SEND_MAIL     =  0xF015;//61461
		/** 메시지를 실행하는 액티비티 */
		public static final int SYS_SEND_MSG     =  0xF016;//61462
		/** URL을 실행하는 액티비티 */
		public static final int SYS_URL     =  0xF017;//61463
		/** 사진 자르기 액티비티 */
		public static final int ACTY_CROP_PHOTO     =  0xF019;//61465
		
		/** 사용자가 정의한 액티비티 */
		public static final int ACTY_CUSTOM  =  0xFFFF;//65535

		/**
		 * These were added after ACTY_CUSTOM, out of numeric order. The run 0xF001 to 0xF01C is
		 * now fully used, so the next free code is 0xF01D (61469).
		 */
		public static final int ACTY_ALL_PICKER     =  0xF01A;//61466
		public static final int ACTY_CROP_PICKER     =  0xF01B;//61467
		public static final int ACTY_CUSTOM_CROP     =  0xF01C;//61468
		
		/** 이외 */
		public static final int ACTY_PLUGIN  =  0xFF01;//65281
		
	}

	/**
	 * Both values are key names made of CERT_ and the field name.
	 */
	public static final class str_certificatioin {
		/**
		 * 인증 패스워드
		 */
		public static final String PASSWORD = "CERT_PASSWORD";
		/** 
		 * 인증 경로
		 */
		public static final String PATH = "CERT_PATH";

	}

	/**
	 * All three values are key names equal to their field names.
	 */
	public static final class str_media {
		/**
		 * 내부 저장소
		 */
		public static final String INTERNAL = "INTERNAL";
		/**
		 * sd카드 . 확장된 저장소
		 */
		public static final String EXTERNAL = "EXTERNAL";
		/**
		 * 타겟 저장소
		 */
		public static final String TARGET_STORAGE = "TARGET_STORAGE";

	}

	/**
	 * 멀티미디어 컨트롤 포커스 상태
	 * 
	 */
    public static final class pickerFocus {
    	/** 없음 */
    	public static final int NONE = 0;
    	/** 포커스 */
    	public static final int FOCUS = 1;
    	/** 롱프레스 */
    	public static final int LONGPRESS = 2;
	}

	/**
	 * 멀티미디어 컨트롤 타입
	 * 
	 */
    public static final class picker {
    	/** AM/PM 12시간 */
    	public static final int HM12 = 1;
    	/** 24시간 */
    	public static final int HM24 = 2;
    	/** 년, 월, 일 3항목 */
    	public static final int YMD = 3;
    	/** 년.월, 2항목 */
    	public static final int YM = 4;
    	/** 월/년, 2항목, 월초일 */
    	public static final int MMYYYY = 5;
    	/** 년, 월 3항목, 월초일 */
    	public static final int YYYY = 6;
    	/** 월/ 월말 */
    	public static final int MM = 7;
    	/** drop down 달력 */
    	public static final int DD = 8;
    	/** picker 달력 */
    	public static final int DMY = 9;
    	/** 기본 */
    	public static final int DEFALUT = 0;
	}

	/**
	 * 상태에 따른 색상
	 * 
	 */
    public static final class colors {
    	/** 투명 */
    	public static final int COLOR_TRANSPARENT = 0xEDEDED;
    	/** 백 컬러 */
    	public static final int COLOR_BACK = 0xFFFFFF;
    	/** 포그라운드 컬러 */
    	public static final int COLOR_FORE = 0x3F3C3B;
    	/** 아웃라인 컬러 */
    	public static final int COLOR_OUTLINE = 0x373EFF;
    	/** 인라인 컬러 */
    	public static final int COLOR_INLINE = 0xBAB7A3;
    	/** 포커스 백컬러 */
    	public static final int COLOR_FOCUS_BACK = 0xFF7801;
    	/** 포커스 포그라운드 컬러 */
    	public static final int COLOR_FOCUS_FORE = 0xBB0000;
    	/** 포커스 인라인 컬러 */
    	public static final int COLOR_FOCUS_LINE = 0xFE741C;
    	//Error Gradient Color
    	/** 에러 그라디언트 백컬러 */
    	public static final int COLOR_EGRD_BACK = 0xFF7801;
    	//Special Gradient Color
    	/** 그라디언트 백컬러 */
    	public static final int COLOR_SGRD_BACK = 0xEA002C;
    	/** 디세이블 백컬러 */
    	public static final int COLOR_DISABLE_BACK = 0xD6D3CE;
    	/** 디세이블 포그라운드 컬러 */
    	public static final int COLOR_DISABLE_FORE = 0x848284;
    	/** 디세이블 인라인 컬러 */
    	public static final int COLOR_DISABLE_LINE = 0x848284;
	}

	/**
	 * 네트워크 통신 오류 코드
	 * 
	 */
	public static final class errstatus {
		/** 네트워크 연결 오류 */
		public static final int ERROR_CANT_FIND_NETWORK = 404;
		/** 네트워크 대기시간 초과 */
        public static final int ERROR_WAITING_TIMEOUT = 9998;
		/** 네트워크 I/O 오류 */
        public static final int ERROR_TRANSFERING_NETWORK = 9997;
		/** 내부 네트워크 처리 오류 */
		public static final int ERROR_INTERNAL_NETWORK = 9997;
		/** 네트워크 커넥션 오류 */
        public static final int ERROR_CONNECTION = 9996;
		/** URL 정의 오류 */
		public static final int ERROR_URL = 9994;
		/** 서버 Return Code가 Success가 아닐 경우 (0x9999) */
		public static final int ERROR_RETUREND_SERVER_ERROR = 0x9999;
		/** 사용자 취소 오류 */
        public static final int ERROR_CANCEL = 9995;
    }
}
