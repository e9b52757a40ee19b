/*
 * Shared vocabulary for VR head and controller input. It has enums for head-tracking sources,
 * controller degrees of freedom, hands, connection states and controller actions. It also has two
 * int tables: KEY_CODE, whose values mostly reuse Android KeyEvent codes, and KEY_CODE_MASK, whose
 * values are bits in a packed key state. Plain holders describe device info, devices, controller
 * events and generic events. NVRActionDevice turns ints into NACTION_HEAD_TYPE and
 * NACTION_CONTROLLER_TYPE by ordinal, so the order of those constants is part of the data format.
 */
package com.brisato.interaction;

import android.view.KeyEvent;

public class NVRAction {
    /**
     * An instance field, not static, so reading it needs an NVRAction object.
     */
    public final int VERSION = 100;
    public enum HAND_MODE {
        RIGHT,LEFT
    }
    /**
     * Ints map onto these constants by position (0 is HEAD_NONE, 2 is HEAD_NOLO_ROT_POS), so
     * inserting or reordering constants changes what existing ints mean.
     */
    public enum NACTION_HEAD_TYPE {
        HEAD_NONE,
        HEAD_NOLO_POS,  //只返回位置
        HEAD_NOLO_ROT_POS,  //四元数和位置同时返回
        HEAD_INTEL_TM2_POS, //英特尔T265仅返回位置
        HEAD_INTEL_TM2_ROT_POS, //英特尔t265四元数和位置同时返回
        HEAD_QUALCOM_ROT_POS, //高通四元数和位置同时返回
        HEAD_QUALCOM_ROT, //仅获取四元数
        HEAD_VR9_ROT,//vr9通过sdk获取
        HEAD_GLOBAL_ROT, //通过全局方法进行获取
        HEAD_JNI_ROT //使用JNI返回来更新
    }

    /**
     * Indexed by ordinal the same way: 0 none, 1 six DOF, 2 three DOF.
     */
    public enum NACTION_CONTROLLER_TYPE {
        CONTROL_NONE,
        CONTROL_6DOF,
        CONTROL_3DOF
    }

    public enum NACTION_HAND_TYPE {
        HAND_LEFT,
        HAND_RIGHT,
        HEAD,           //头显设备
        BASE_STATION,   //基站设备
        NONE            //无
    }

    public enum NACTION_PRO_SDK {
        PRO_NONE,
        PRO_SDK,
    }

    public enum NACTION_CONNECT_STATE {
        DISCONNECT,
        CONNECT,
        CONNECTING,
        DISCONNECTING
    }



    public enum NACTION_CONTROLLER_ACTION {
        /**
         * 按键按下，包括扳机
         */
        DOWN,
        /**
         * 按键抬起，包括扳机
         */
        UP,
        /**
         * 触摸板移动
         */
        MOVE
    }


    public enum KEY_CODE {

        /**
         * The same 0, 1 and 2 action numbers that NVRCTouchEvent and NVRCKeyEvent use.
         */
        ACTION_MOVE(2),
        ACTION_UP(1),
        ACTION_DOWN(0),


        KEYCODE_DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
        KEYCODE_DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
        KEYCODE_DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
        KEYCODE_DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
        KEYCODE_DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER), // Center/OK

        KEYCODE_VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
        KEYCODE_VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),

        //手柄独自定义的原始键值规范。
        KEYCODE_BUTTON_Y(KeyEvent.KEYCODE_BUTTON_Y),
        KEYCODE_BUTTON_B(KeyEvent.KEYCODE_BUTTON_B),
        KEYCODE_BUTTON_X(KeyEvent.KEYCODE_BUTTON_X),
        KEYCODE_BUTTON_A(KeyEvent.KEYCODE_BUTTON_A),

        //扳机键值改变。
        KEYCODE_BUTTON_L1(KeyEvent.KEYCODE_BUTTON_L1),
        KEYCODE_BUTTON_R1(KeyEvent.KEYCODE_BUTTON_R1),
        KEYCODE_BUTTON_L2(KeyEvent.KEYCODE_BUTTON_L2),
        KEYCODE_BUTTON_R2(KeyEvent.KEYCODE_BUTTON_R2),

        // Left thumb
        KEYCODE_BUTTON_THUMBL(KeyEvent.KEYCODE_BUTTON_THUMBL),
        // Right thumb
        KEYCODE_BUTTON_THUMBR(KeyEvent.KEYCODE_BUTTON_THUMBR),
        KEYCODE_BUTTON_START(KeyEvent.KEYCODE_BUTTON_START),    // Start
        KEYCODE_BUTTON_SELECT(KeyEvent.KEYCODE_BUTTON_SELECT),  // Select
        /**
         * Equal ints share a value: BRISATO and NOLO_MENU are both 110, APP and NOLO_BACK are both
         * 255, and NOLO_TOUCH_PAD's 23 is Android's DPAD_CENTER code, so a lookup by getValue
         * cannot pick a unique constant.
         */
        KEYCODE_BUTTON_BRISATO(110),
        // Home/Back
        KEYCODE_BUTTON_HOME(KeyEvent.KEYCODE_HOME),
        //App
        KEYCODE_BUTTON_APP(255),

        KEYCODE_NOLO_TRIGGER(103),
        KEYCODE_NOLO_TOUCH_PAD(23),
        KEYCODE_NOLO_GRIP(109),
        KEYCODE_NOLO_MENU(110),
        KEYCODE_NOLO_BACK(255);

        private int mValue;

        KEY_CODE(int value) {
            this.mValue = value;
        }

        public final int getValue() {
            return mValue;
        }
    }

    /**
     * 按键掩码定义，根据按键状态用于判断。
     */
    public enum KEY_CODE_MASK {

        //DPAD
        KEYCODE_DPAD_UP_MASK(1 << 8),
        /**
         * Test a packed keystate with (keystate & mask.getValue()) != 0; for example 0x1100 is (1
         * << 8) | (1 << 12), which means DPAD_UP and BUTTON_A are both held.
         */
        KEYCODE_DPAD_DOWN_MASK(1 << 9),
        KEYCODE_DPAD_LEFT_MASK(1 << 10),
        KEYCODE_DPAD_RIGHT_MASK(1 << 11),
        KEYCODE_DPAD_CENTER_MASK(1),

        //volume
        KEYCODE_VOLUME_UP_MASK(1 << 3),
        KEYCODE_VOLUME_DOWN_MASK(1 << 2),

        //Button
        KEYCODE_BUTTON_Y_MASK(1 << 15),
        KEYCODE_BUTTON_B_MASK(1 << 13),
        KEYCODE_BUTTON_X_MASK(1 << 14),
        KEYCODE_BUTTON_A_MASK(1 << 12),

        KEYCODE_BUTTON_L1_MASK(1 << 16),
        KEYCODE_BUTTON_R1_MASK(1 << 18),

        KEYCODE_BUTTON_L2_MASK(1 << 17),
        KEYCODE_BUTTON_R2_MASK(1 << 19),

        KEYCODE_BUTTON_THUMBL_MASK(1 << 20),
        KEYCODE_BUTTON_THUMBR_MASK(1 << 21),

        KEYCODE_BUTTON_START_MASK(1 << 22),
        KEYCODE_BUTTON_SELECT_MASK(1 << 23),

        KEYCODE_BUTTON_BRISATO_MASK(1 << 4),
        KEYCODE_BUTTON_HOME_MASK(1 << 5),
        KEYCODE_BUTTON_APP_MASK(1 << 1),

        //NOLO
        KEYCODE_NOLO_TRIGGER_MASK(1 << 1),
        /**
         * The NOLO masks reuse bits from above: TRIGGER and APP are both 1 << 1, and GRIP and
         * BRISATO are both 1 << 4. The two groups cannot be told apart from the bits alone.
         */
        KEYCODE_NOLO_TOUCH_PAD_MASK(1),
        KEYCODE_NOLO_GRIP_MASK(1 << 4),
        /**
         * Bits 2 and 3 are also the volume-down and volume-up masks, and bit 0 is DPAD_CENTER.
         */
        KEYCODE_NOLO_MENU_MASK(1 << 2),
        KEYCODE_NOLO_BACK_MASK(1 << 3);

        private int mValue;

        KEY_CODE_MASK(int value) {
            this.mValue = value;
        }

        public final int getValue() {
            return mValue;
        }
    }

    /**
     * Non-static inner class, so creating one needs an enclosing NVRAction instance; the fields
     * are package-private.
     */
    public class NACTION_Info{
        //头部信息
        NACTION_HEAD_TYPE head;
        //右手柄信息
        NACTION_CONTROLLER_TYPE rightController;
        //左手柄信息
        NACTION_CONTROLLER_TYPE leftController;
        //左右手柄是否已经连接
        boolean rightControllerConnect;
        boolean leftControllerConnect;
    }

    public class NACTION_Device{
        /**
         * 设备id - 不可重复
         */
        int id;
        /**
         * 设备名称
         */
        String name;
        /**
         * 设备状态
         */
        int state;
        /**
         * 设备输入事件位置
         */
        int pos;
        /**
         * 头类型
         */
        NACTION_HEAD_TYPE headType;
        /**
         * 手柄类型
         */
        NACTION_CONTROLLER_TYPE controllerType;
    }

    /**
     * keystate holds several keys at once as KEY_CODE_MASK bits, and action holds a
     * NACTION_CONTROLLER_ACTION-style number.
     */
    public class NACTION_Controller_Event{
        /**
         * 设备id
         */
        int id;
        /**
         * 当前发生的具体动作
         */
        int action;
        /**
         * 当前点击键值状态 - 使用掩码的方式传递
         * 同一信息报中可能同时包含多个键值信息
         */
        int keystate;
        /**
         * 表示手柄触摸的坐标点
         */
        float x;
        float y;
    }

    public class NACTION_Event{
        /**
         * 设备id
         */
        int id;
        /**
         * 当前事件的类型
         */
        int event;
        /**
         * 设备位置，可能存在多个相同设备，进行标识以区分
         */
        int pos;
    }
}
