/*
 * Shows one Bluetooth thermometer, picked by the MAC in deviceMacTag, as a dial, a line chart, a
 * maximum, a duration and high or low alarms. MyBroadcastReceiver drops broadcasts for other MACs,
 * corrects readings while a measurement runs and hands them to refreshUi, which stores them
 * through TemperatureDao and posts every view change to MyHandler on the main thread. The start
 * button toggles isReceiveData. Starting clears the stored rows, polls the device each second and,
 * when logged in, fetches a server measurement id that drives the upload and end-time services.
 * After an unplanned disconnect, simulated readings fill a two-second grace period.
 */
package com.dalvonor.healthy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.UpdateTempEndTimeService;
import com.dalvonor.healthy.Service.UploadTemperatureService;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.DeviceDetailsActivity;
import com.dalvonor.healthy.activity.DeviceSettingActivity;
import com.dalvonor.healthy.activity.UpdateMemberActivity;
import com.dalvonor.healthy.adapter.AddMemberGridViewAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.TemperatureDao;
import com.dalvonor.healthy.db.ValidityTemperatureDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.CompensateUtil;
import com.dalvonor.healthy.utils.DoubleUtils;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyDialogUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.utils.SoundUtils;
import com.dalvonor.healthy.utils.VibratorUtils;
import com.dalvonor.healthy.views.BatteryView;
import com.dalvonor.healthy.views.CustomRoundView;
import com.dalvonor.healthy.views.DashboardView;
import com.dalvonor.healthy.views.MarqueeView;
import com.dalvonor.healthy.views.MySomeDialog;
import com.lwz.chart.hellocharts.formatter.SimpleLineChartValueFormatter;
import com.lwz.chart.hellocharts.gesture.ContainerScrollType;
import com.lwz.chart.hellocharts.gesture.ZoomType;
import com.lwz.chart.hellocharts.model.Axis;
import com.lwz.chart.hellocharts.model.AxisValue;
import com.lwz.chart.hellocharts.model.Line;
import com.lwz.chart.hellocharts.model.LineChartData;
import com.lwz.chart.hellocharts.model.PointValue;
import com.lwz.chart.hellocharts.model.ValueShape;
import com.lwz.chart.hellocharts.model.Viewport;
import com.lwz.chart.hellocharts.view.LineChartView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 ****************************************************
 * 描    述：测温界面
 ****************************************************
 */
public class TemperatureFragment extends Fragment implements View.OnClickListener{
    private static String TAG = "main";
    private View view;//缓存view
    private Context mContext;//上下文
    private DashboardView dashboardView;//刻度表
    private RelativeLayout relayout_samll_head;//小头像
    private LineChartView chart;//折线图
    private Button btn_start_work;//开始测温按钮
    private TextView tv_wgy;//网格员
    private CustomRoundView iv_head_portrait;//头像
    private ImageView iv_add_bluetooth;//添加蓝牙
    private TextView tv_temperature;//测量温度、
    private TextView tv_bluetooth_name;//蓝牙名
    private TextView tv_bluetootn_state;//蓝牙状态
    private TextView tv_max_temperature;//最高温度
    private TextView tv_duration;//测温时长
    private TextView tv_battery;//电池电量
    private BatteryView horbatteryView;//电池外观
    private TextView tv_max_temperature_str2;//摄氏度/华氏度
    private TextView tv_title;//标题
    private String deviceMac="";//连接设备的Mac地址
    private String deviceName="";//设备名称
    /**
     * The three UUIDs come from the connect-success broadcast and stay empty until it arrives;
     * every command this page writes through BluetoothUtils.writeDeviceOrder uses serviceUUID
     * together with writeUUID.
     */
    private String serviceUUID="";//发现服务的服务UUID
    private String notifyUUID="";//设备通知UUID
    private String writeUUID="";//设备写入UUID
    /**
     * Member id of the family bound to this device, set by updateHeadPortraitImage; readings are
     * stored and read back under famId together with devId, so a change of member switches the
     * series the chart shows.
     */
    private String famId="";//家人id（家庭成员id）
    private String updateFamResult = "";
    private String getFamResult = "";
    private String tempCreateTime = "";//开始测温时间
    private String tempUpdateTime = "";//测温更新时间
    /**
     * Server measurement id, empty until addTempApp answers with a numeric id. While it is empty,
     * refreshUi stores no valid readings and doUpdateTempEndTime sends nothing, so a logged-out or
     * offline run stays local.
     */
    private String tempId = "";//测温id
    private LineChartData data;//折线图数据

    /**
     * In-memory copy of the stored rows for famId and devId, cleared and reloaded after each
     * insert and after a unit switch; the chart is built from it.
     */
    private ArrayList<Temperature> temperatureList;//温度数据
    private Dialog highTempDialog;//超过高温阀值弹窗
    private Dialog lowTempDialog;//超过低温阀值弹窗
    private Dialog remindShutdownDialog;//提醒关机弹窗
    private MyHandler myHandler;//自定义Handler
    private MyBroadcastReceiver receiver;//自定义广播接收者
    private SharedPreferencesUtils preferencesUtils;//SharedPreferencesUtils工具类
    private SoundUtils soundUtils;//声音工具类
    private DecimalFormat fnum;//保留一位小数的类
    private String devId="";//设备ID
    private MyBluetoothDevice myBluetoothDevice;//当前设备
    private PopupWindow mPopupWindow;//自定义弹窗
    private ArrayList<Family> familyList;//家人数据集合
    /**
     * lastTemperatureValue, validitySameCount and stableTempCount track runs of identical
     * consecutive readings in refreshUi; the compare is on the exact string, so 36.5 and 36.50
     * count as different values.
     */
    private String lastTemperatureValue = "";//上一个测量温度值
    private String detectionTime = "";
    private String lastStableTempValue = "";
    private String validityTemperatureValue;//有效温度值
    private int validitySameCount = 0;//相同有效温度出现次数
    private int stableTempCount = 0;
    /**
     * Set by the grid listeners so the dismiss listener commits a plain-tap selection but not a
     * long press that opened the edit page.
     */
    private boolean isLongClick = false;//是否长按了头像
    private Family family;
    private Family selectFamily;
    /**
     * True during the 15-minute quiet window started by startChangePlayTimer; while it holds, the
     * handler's alarm cases skip sound, vibration and the dialog.
     */
    private boolean isPlayingVoice = false;//是否正在播放高低温提示报警音

    private boolean isShowingNoticeLayout=false;//是否显示消息view

    private LinearLayout linelayout_notice;//提示消息布局
    private MarqueeView tv_mess_info;//滚动的消息文本
    private TextView tv_close_mess;//关闭消息

    /**
     * Shared length of 30 000 ms: the alarm tone is stopped this long after it starts, and a
     * notice hides itself after this long.
     */
    private static final int WARNING_TIME=30000;//声音警报维持的毫秒数
    //收到0时停止报警音
    private Handler soundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                soundUtils.warningStop();
            }
        }
    };
    /**
     * Unit seen at the last onResume or unit switch, so the unit-switch cases can tell whether the
     * maximum label needs converting.
     */
    private String lastTempUnit;


    private TextView tv_low_temperature_alarm;//低温报警
    private TextView tv_high_temperature_alarm;//高温报警
    private LinearLayout linelayout_low_temperature_alarm;//低温报警布局
    private LinearLayout linelayout_high_temperature_alarm;//高温报警布局



    private Timer timer;//定时器
    /**
     * GoToAddMemberRequestCode is an activity request code while the Hand constants are what
     * values for myHandler, so sharing the value 6 with HandChangeTemperatureText causes no clash.
     * With the literal codes 0 to 3 and 999 posted elsewhere, every message code is distinct.
     */
    private final int GoToAddMemberRequestCode=6;//切换到添加家人界面请求码
    private final int HandChangeTemperatureText=6;//修改温度
    private final int HandRotateDashboardView=7;//转动刻度表
    private final int HandConnectDevice=8;//连接设备
    private final int HandDisconnectDevice=9;//断开设备
    private final int HandFreshLineChart=10;//刷新折线图
    private final int HandChangeMaxTemperature=11;//更新最高温度
    private final int HandChangeDurationTime=12;//更新测温时长
    private final int HandGetBatteryLevel=13;//更新电量
    private final int HandAddTempAppSuccess=14;//开始测温成功
    private final int HandFreshHeadPortrait=15;//查出被check的家人成功
    private final int HandSetDeviceCentigradeSuccessResult=16;//单位成功改为C
    private final int HandSetDeviceFahrenheitSuccessResult=17;//单位成功改为F
    private final int HandHighTempWarning=18;//温度报警
    private final int HandLowTempWarning=19;//低温默认告警
    private final int HandShowNoticeLayout=20;//显示消息
    private final int HandHideNoticeLayout=21;//隐藏消息
    private final int HandRenameSuccessConnectDevice=22;//
    private final int HandShowShutdownDialog=23;//
    private final int HandCloseShutdownDialog=24;//
    private final int HandUpdateSelectedFamily=25;//
    private final int HandChangePagerIndex=26;//
    private final int HandSimulatedTemperature=27;//断开后的模拟温度
    /**
     * HandDisconnectDelayed is posted DISCONNECT_DELAYED (2000 ms) after an unplanned disconnect
     * broadcast; if the device is still not connected then, the measurement is ended.
     */
    private final int HandDisconnectDelayed=100;//断开设备
    private final int DISCONNECT_DELAYED=2000;//延时断开
    /**
     * setLineData builds one line per count here, all from the same list; with 1 the chart has a
     * single series.
     */
    private int numberOfLines = 1;//折线图的条数
    private int maxNumberOfLines = 1;//折线图的条数
    private int numberOfPoints = 10;//折线图的点数
    /**
     * Number of points the chart shows at once; initLineChart scrolls the window to the newest
     * readings once there are more than this.
     */
    private final int canSeePointNumber = 30;//折线图能显示的点数
    /**
     * Style switches read by setLineData on every rebuild; with hasAxes false both axes would be
     * removed from the chart data.
     */
    private boolean hasAxes = true;//折线图是否有坐标轴
    private boolean hasAxesNames = true;//折线图坐标轴是否有标注
    private boolean hasLines = true;//折线图是否有线
    private boolean hasPoints = true;//折线图是否有点
    private ValueShape shape = ValueShape.CIRCLE;//折线图的点的形状,包括方形，圆形；
    private boolean isFilled = false;//折线下方是否填充
    private boolean pointsHaveDifferentColor;//折线图是否有各种颜色的点
    private boolean isCubic = true;//折线图是否呈曲线
    private boolean hasLabels = true;//折线图是否有标签
    private boolean hasLabelForSelected = true;//折线图 labels only this selected point   ...所选点的标签
    private boolean isValueSelectionEnabled = true;//折线图 the value of point trace with finger
    private boolean hasGradientToTransparent = false;//折线图填充是否渐变透明

    /**
     * Axis labels are rebuilt by initXYvalue and then attached by setLineData, so initLineChart
     * must call them in that order.
     */
    private List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();//折线图 x轴的数据
    private List<AxisValue> mAxisYValues = new ArrayList<AxisValue>();//折线图 Y轴的数据

    /**
     * Key of this page: every device broadcast is compared with it, and an empty value shows the
     * device offline, which blocks starting a measurement.
     */
    private String deviceMacTag = "";//本界面对应设备的mac
    /**
     * Kept as strings for the title "(pageIndex/pageSize)"; initView recounts pageSize from the
     * device table and sets pageIndex to 0 when the table is empty, and the page-index broadcasts
     * overwrite both.
     */
    private String pageSize = "1";//蓝牙总数
    private String pageIndex = "1";//当前蓝牙页数
    private String startWorkTime = "";//开始测温时间
    /**
     * True between starting and stopping a measurement; readings arriving while false only advance
     * the battery counter, and the simulation timer emits nothing.
     */
    private boolean isReceiveData = false;//是否开始测温
    /**
     * Running value of the simulated reading, seeded with the window minimum when
     * startDisconnectTimer begins and moved each second by that timer.
     */
    private double temper;//实际温度值
    /**
     * Last ten corrected real readings, fed only by the receiver; the simulation reads their
     * spread and the last two entries but never adds to the list.
     */
    private List<Double> temperListTemp = new ArrayList<>();//实时收集的数据
    private Timer durationTimer;//定时刷新测温时长并获取温度
    private Timer disconnectTimer;//断开后生成模拟温度数据
    private Timer changePlayTimer;//改变播放告警音的标志位
    private Timer closeNoticeTimer;//关闭通知消息定时器
    /**
     * Counts this device's reading broadcasts, measuring or not; every fifth one sends the battery
     * command, then the count restarts from zero.
     */
    private int countTimes = 0;//计算发送命令次数

    /**
     * 向集合中增加温度数据 只保存十个
     *
     * @param temper
     */
    private void addTemperList(double temper) {
        // Drops the oldest entry once ten are held, so after readings r1 to r11 the list holds r2
        // to r11 in arrival order.
        if (temperListTemp.size() == 10) {
            temperListTemp.remove(0);
        }
        temperListTemp.add(temper);
    }

    /**
     * 初始化TemperatureFragment的工厂方法
     *
     * @return 创建的TemperatureFragment的实例
     */
    public static TemperatureFragment newInstance(String deviceMacTag,
                                                  String deviceNameTag,
                                                  String pageIndex) {
        // The three strings go into the arguments Bundle and are read back in onCreate, so they
        // survive the framework recreating the fragment.
        TemperatureFragment f = new TemperatureFragment();
        Bundle args = new Bundle();
        args.putString("deviceMacTag", deviceMacTag);
        args.putString("deviceNameTag", deviceNameTag);
        args.putString("pageIndex", pageIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * 更新fragmemnt
     *
     * @param deviceMacTag
     * @param deviceNameTag
     */
    public void update(String deviceMacTag, String deviceNameTag) {
        // Does nothing before onCreateView has built the view, because initView looks controls up
        // in it. Otherwise the page is pointed at another device; getTagDevice reloads
        // myBluetoothDevice and devId only for a non-empty tag and keeps the old ones for an empty
        // tag.
        if (view == null) {
            return;
        }
        this.deviceMacTag = deviceMacTag;
        this.deviceName = deviceNameTag;
        getTagDevice();//获取TAG的蓝牙设备
        // Also resets the temperature text, and the start button unless a measurement is running.
        initView();//初始化控件
        if (isReceiveData) {
            btn_start_work.setText(R.string.over_read_temp);
            btn_start_work.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // get(...).toString() needs both tag keys present, which newInstance guarantees; a
            // missing pageIndex falls back to "1".
            deviceMacTag = getArguments().get("deviceMacTag").toString();
            deviceName = getArguments().get("deviceNameTag").toString();
            pageIndex = getArguments().getString("pageIndex", "1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call and cached; later calls return the same tree.
        // Setup order matters: getTagDevice sets devId before that device's stored readings are
        // cleared, initView finds the controls that the receiver's messages and initLineChart use,
        // and the chart then starts from the new empty list.
        if (view == null) {
            compensateUtil = new CompensateUtil();
            view = inflater.inflate(R.layout.layout_fragment_temperature, container, false);
            mContext = getActivity();
            myHandler = new MyHandler();
            timer = new Timer();
            closeNoticeTimer = new Timer();
            changePlayTimer = new Timer();
            preferencesUtils = new SharedPreferencesUtils(getActivity());
            soundUtils = new SoundUtils(mContext);
            // Pattern "##0.0" gives one decimal for the Y-axis labels, for example 35.5 stays
            // "35.5" and 7 becomes "7.0".
            fnum = new DecimalFormat("##0.0");
            getTagDevice();//获取TAG的蓝牙设备
            // Only when the device is in the local table are its earlier readings removed, so the
            // chart of a freshly built page starts empty.
            if (myBluetoothDevice != null) {
                TemperatureDao.deleteTemepDatasByDevId(getActivity(), devId);//删除设备测温数据
            }
            initView();//初始化控件
            registerReceiver();//注册广播接收者
            temperatureList = new ArrayList<>();
            initLineChart(temperatureList);//初始化（刷新）折线图
            initEvent();//为控件添加监听事件
            // A logged-in user whose name is still empty is asked to complete the profile.
            if (!preferencesUtils.getUserId().isEmpty() && preferencesUtils.getUserName().isEmpty()) {
                MySomeDialog.showFinishInfoDialog(getActivity());
            }
            //初始化高低温报警
            highTempDialog = MyDialogUtils.
                    showWarnHighTempDialog(mContext, deviceName + "-" + deviceMacTag, soundHandler);

            // Both alarm dialogs are built once here, titled with name and MAC, and later only
            // shown or dismissed by MyHandler, which rebuilds one only if it is null.
            lowTempDialog = MyDialogUtils.
                    showWarnLowTempDialog(mContext, deviceName + "-" + deviceMacTag, soundHandler);
        }
        // A cached view may still be attached to the container of an earlier onCreateView; an
        // Android View can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }


    /**
     * 初始化控件
     */
    public void initView() {
        // Looks every control up again and resets it, so it serves both the first build and update
        // for a new device. Title example: three stored devices with pageIndex "2" show "(2/3)",
        // and an empty device table forces "(0/0)". When a name is known the name label shows the
        // MAC, otherwise the not-connected text.
        iv_head_portrait = view.findViewById(R.id.iv_head_portrait);
        iv_add_bluetooth = view.findViewById(R.id.iv_add_bluetooth);
        btn_start_work = view.findViewById(R.id.btn_start_work);
        tv_wgy = view.findViewById(R.id.tv_wgy);
        tv_temperature = view.findViewById(R.id.tv_temperature);
        tv_bluetooth_name = view.findViewById(R.id.tv_bluetooth_name);
        tv_bluetootn_state = view.findViewById(R.id.tv_bluetootn_state);
        tv_max_temperature = view.findViewById(R.id.tv_max_temperature);
        tv_duration = view.findViewById(R.id.tv_duration);
        tv_max_temperature_str2 = view.findViewById(R.id.tv_max_temperature_str2);
        tv_mess_info = view.findViewById(R.id.tv_mess_info);
        tv_close_mess = view.findViewById(R.id.tv_close_mess);
        tv_title = view.findViewById(R.id.tv_title);
        ArrayList<MyBluetoothDevice> allDevices = BluetoothDevicesDao.getAllDevices(mContext);
        pageSize = String.valueOf(allDevices.size());
        if (allDevices.size() == 0) {
            pageIndex = "0";
        }
        tv_title.setText(getString(R.string.temperature) + "(" + pageIndex + "/" + pageSize + ")");
        if (deviceName == null || deviceName.isEmpty()) {
            tv_bluetooth_name.setText(getString(R.string.unconnected));
        } else {
            tv_bluetooth_name.setText(deviceMacTag);
        }

        // Online means BleManager reports the tagged MAC connected; startWork later reads this
        // label's text to decide whether a measurement may begin.
        if (!deviceMacTag.isEmpty()) {
            if (!BleManager.getInstance().isConnected(deviceMacTag)) {
                tv_bluetootn_state.setText(getString(R.string.offline));
                tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else {
                tv_bluetootn_state.setText(getString(R.string.online));
                tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.sky_blue));
            }
        } else {
            tv_bluetootn_state.setText(getString(R.string.offline));
            tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }
        tv_battery = view.findViewById(R.id.tv_battery);
        horbatteryView = view.findViewById(R.id.horbatteryView);
        relayout_samll_head = view.findViewById(R.id.relayout_samll_head);
        linelayout_notice = view.findViewById(R.id.linelayout_notice);

        tv_low_temperature_alarm = view.findViewById(R.id.tv_low_temperature_alarm);
        tv_high_temperature_alarm = view.findViewById(R.id.tv_high_temperature_alarm);
        linelayout_low_temperature_alarm = view.findViewById(R.id.linelayout_low_temperature_alarm);
        linelayout_high_temperature_alarm = view.findViewById(R.id.linelayout_high_temperature_alarm);

        // All these clicks go to this fragment's onClick, which switches on the view id.
        linelayout_low_temperature_alarm.setOnClickListener(this);
        linelayout_high_temperature_alarm.setOnClickListener(this);
        iv_head_portrait.setOnClickListener(this);
        iv_add_bluetooth.setOnClickListener(this);
        btn_start_work.setOnClickListener(this);
        tv_wgy.setOnClickListener(this);
        tv_close_mess.setOnClickListener(this);
        tv_duration.setOnClickListener(this);
        relayout_samll_head.setOnClickListener(this);
        //初始化
        btn_start_work.setText(R.string.begin_read_temp);
        btn_start_work.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        // The unit preference holds the symbol itself; anything other than ℃ is shown as
        // Fahrenheit.
        if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
            tv_temperature.setText("0.0℃");
        } else {
            tv_temperature.setText("0.0℉");
        }
        tv_max_temperature_str2.setText(preferencesUtils.getTemperatureUnit());
        dashboardView = view.findViewById(R.id.dashboardView);
        dashboardView.setDeviceMacTag(deviceMacTag);

        chart = view.findViewById(R.id.chart);
    }

    /**
     * 根据deviceMacTag获取该设备的信息；
     */
    public void getTagDevice() {
        // An empty tag leaves myBluetoothDevice and devId unchanged; a tag with no stored device
        // sets myBluetoothDevice to null but keeps the previous devId.
        if (!deviceMacTag.isEmpty()) {
            myBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, deviceMacTag);
            if (myBluetoothDevice != null) {
                devId = myBluetoothDevice.getDevId();
            }
        }
    }



    /**
     * 刷新头像
     */
    public void updateHeadPortraitImage() {
        // Resolves the avatar's member in two steps: the member bound to this device, or, when
        // that gives null, the member marked as checked, which is then bound to the device. If the
        // first lookup throws, for instance because no device is stored, family keeps its earlier
        // value and the fallback runs only if that was null. famId follows family, so the stored
        // series switches with it.
        try {
            MyBluetoothDevice device = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, deviceMacTag);
            family = FamilyDao.findFamilyById(mContext, device.getBindFamId());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateHeadPortraitImage: 查family出错--" + e.getMessage());
        }
        if (family == null) {
            family = FamilyDao.findIsCheckFamily(mContext);
            if (family != null) {
                BluetoothDevicesDao.updateDeviceBindFamId(mContext, deviceMacTag, family.getFamId());
            }
        }
        if (family != null) {
            famId = family.getFamId();
        }
        //加载头像
        if (family != null && !family.getFamIcon().isEmpty()) {
            // Icons are stored as a server path joined to GeneralHttpConnector.baseURL; a member
            // without an icon, or no member at all, gets the default picture.
            String str = GeneralHttpConnector.baseURL + family.getFamIcon();
            Glide.with(mContext)
                    .load(str)
                    .placeholder(R.mipmap.loadimg)
                    .dontAnimate()
                    .into(iv_head_portrait);
        } else {
            Glide.with(mContext)
                    .load(R.mipmap.touxiang)
                    .into(iv_head_portrait);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the page, so a member chosen or edited in another activity
        // appears at once.
        updateHeadPortraitImage();
        // onPause turns the popup animation off while the page is hidden; it is restored 200 ms
        // after resume through myHandler.
        if (mPopupWindow != null) {
            myHandler.postDelayed(new Runnable() {
                public void run() {
                    mPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
                    mPopupWindow.update();
                }
            }, 200);
        }
        // The alarm labels are rebuilt here as well, since the thresholds and unit can change in
        // DeviceSettingActivity while this page is hidden.
        lastTempUnit = preferencesUtils.getTemperatureUnit();
        tv_low_temperature_alarm.setText(preferencesUtils.getLowWarnTemp() + preferencesUtils.getTemperatureUnit());
        tv_high_temperature_alarm.setText(preferencesUtils.getHighWarnTemp() + preferencesUtils.getTemperatureUnit());
        //获取网格员
        String gridPhone = preferencesUtils.getGridPhone();
        if (TextUtils.isEmpty(gridPhone)) {
            tv_wgy.setText(R.string.add_wgy);
        } else {
            tv_wgy.setText(gridPhone);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.setAnimationStyle(0);
            mPopupWindow.update();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The end-time request comes first, while the fragment may still be added, since
        // doUpdateTempEndTime returns quietly otherwise. A failure in either step is only logged,
        // so the timers below are still cancelled.
        try {
            doUpdateTempEndTime();
            unRegisterReceiver();//注销广播接收者
        } catch (Exception e) {
            Log.e(TAG, "测温界面onDestroy: " + e.getMessage());
        }
        // Timers, queued messages and dialogs end with the page, so a running measurement stops
        // asking the device for readings.
        stopDisconnectTimer();
        if (durationTimer != null) durationTimer.cancel();
        if (timer != null) timer.cancel();
        if (closeNoticeTimer != null) closeNoticeTimer.cancel();
        if (changePlayTimer != null) changePlayTimer.cancel();
        if (myHandler != null) myHandler.removeCallbacksAndMessages(null);
        if (highTempDialog != null) highTempDialog.dismiss();
        if (lowTempDialog != null) lowTempDialog.dismiss();
        if (remindShutdownDialog != null) remindShutdownDialog.dismiss();
    }


    /**
     * Created in onCreateView and fed each raw reading; startWork sets its first time to -1L on
     * start and -2L on stop, and disconnect sets -2L as well.
     */
    private CompensateUtil compensateUtil;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_work:
                // Checks run in order and the first failure ends the tap: a device must have been
                // connected before, the phone must support BLE, Bluetooth must be on, and a
                // logged-in user needs at least one family member. startWork then checks that this
                // page's device is online.
                String lastConnectDeviceMac = preferencesUtils.getLastConnectDeviceMac();
                if (lastConnectDeviceMac.isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.not_ble_device));
                    return;
                }
                if (!BleManager.getInstance().isSupportBle()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.sorry_your_phone_not_support_ble_bluetooth));
                    return;
                }
                if (!BleManager.getInstance().isBlueEnable()) {
                    BluetoothUtils.showCanNotUseBluetoothDialog(mContext);
                    return;
                }
                if (!preferencesUtils.getUserId().isEmpty()) {
                    ArrayList<Family> familyArrayList = FamilyDao.queryFamily(mContext, "");
                    if (familyArrayList.size() == 0) {
                        askAddFirstFamilyDialog(mContext);
                        return;
                    }
                }


                startWork();
                break;
            case R.id.iv_add_bluetooth:
            case R.id.relayout_samll_head:
                Intent intent2 = new Intent(getActivity(), DeviceDetailsActivity.class);
                startActivity(intent2);
                break;
            case R.id.iv_head_portrait:
                //是否连接网络
                boolean networkAvailable = NetManagerUtils.isNetworkAvailable(mContext);
                // Online and logged in, the member list is fetched from the server first and the
                // popup opens from handler case 2 after it is saved. Offline, the popup opens at
                // once from local data. Online but logged out, only a toast appears.
                if (networkAvailable) {
                    if (!preferencesUtils.getUserId().isEmpty()) {
                        selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
                    } else {
                        MyToaskUtils.showTopToask(mContext,
                                getString(R.string.you_are_not_logged_in_please_register_or_login_first));
                    }
                } else {
                    showAddMemberPopupWindow();
                }
                break;
            case R.id.linelayout_low_temperature_alarm:
            case R.id.linelayout_high_temperature_alarm:
                Intent intent3 = new Intent(mContext, DeviceSettingActivity.class);
                startActivity(intent3);
                break;
            case R.id.tv_wgy://网格员
                if (!preferencesUtils.getUserId().isEmpty()) {
                    MyDialogUtils.showGridPhoneDialog(mContext).show();
                } else {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.not_logged_in_please_login_first));
                }
                break;
            case R.id.tv_close_mess://关闭消息提示
                // Goes through myHandler like the timer-driven hide, so both paths reset
                // isShowingNoticeLayout the same way.
                MyHandlerUtils.handSendStringMsg(myHandler, HandHideNoticeLayout, "");
                break;
            default:
                break;
        }
    }

    private void askAddFirstFamilyDialog(Context mContext) {
        // Offers adding oneself (extra "aim" set to "addSelf") or a new member. Both start
        // AddMemberActivity through the Activity's startActivityForResult, so the result goes to
        // the activity, not to this fragment's onActivityResult.
        Dialog myDialog = new Dialog(mContext, R.style.MyDialog);
        myDialog.setContentView(R.layout.layout_ask_add_firtst_family_dailog);
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(false);
        TextView tv_add_self = myDialog.findViewById(R.id.tv_add_self);
        TextView tv_add_new = myDialog.findViewById(R.id.tv_add_new);
        tv_add_self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                intent.putExtra("aim", "addSelf");
                getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
            }
        });
        tv_add_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
            }
        });
        myDialog.show();
        Window window = myDialog.getWindow();
        Activity activity = (Activity) mContext;
        WindowManager windowManager = activity.getWindowManager();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Size is set after show(): on a 1080 by 1920 screen the dialog is 864 wide and 614 high
        // (1920 × 0.32 = 614.4, cut by the int cast), and y = -200 moves it up from where the
        // window would sit.
        lp.height = (int) (PhoneUtils.getScreenHeight(mContext) * 0.32); // 高度设置为屏幕的0.32
        lp.width = (int) (PhoneUtils.getScreenWidth(mContext) * 0.80); // 宽度设置为屏幕的0.8
        lp.y = -200;//位置上移
        window.setAttributes(lp);
    }

    /**
     * 开始测温
     */
    public void startWork() {

        // Online is judged by the status label's text, so this works only while initView and the
        // connect and disconnect handler cases keep that label in step.
        if (tv_bluetootn_state.getText().toString().equals(getString(R.string.offline))) {
            MyToaskUtils.showTopToask(getActivity(), getString(R.string.please_connect_device_first));
            return;
        }
        if (!isReceiveData) {
            // Start: the run gets a fresh create time and an empty tempId that stays empty until
            // addTempApp answers; without login or a known member no server record is made and the
            // run is local only.
            compensateUtil.setFirstTime(-1L);

            tempCreateTime= MyDateUtils.getDateTimeNow("");
            tempUpdateTime="";
            tempId="";

            if (!preferencesUtils.getUserId().isEmpty() && family != null) {
                addTempApp(mContext, devId, preferencesUtils.getUserId(), family.getFamId(), "",
                        MyDateUtils.getDateTimeNow(""),"");
            }
            isReceiveData = !isReceiveData;
            btn_start_work.setText(R.string.over_read_temp);
            btn_start_work.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            // Earlier rows are cleared so the maximum, chart and valid-reading checks cover only
            // this run; the duration chain then begins on a new Timer because a cancelled one
            // cannot be reused.
            TemperatureDao.deleteTemepDatasByDevId(getActivity(), devId);
            startWorkTime = MyDateUtils.getDateTimeNow("");
            durationTimer = new Timer();
            updateDurationTimer();
        } else {
            // Stop: the end-time request is made while tempId still holds this run's id, and
            // cancelling durationTimer ends the one-second polling chain.
            compensateUtil.setFirstTime(-2L);
            isReceiveData = !isReceiveData;
            doUpdateTempEndTime();
            MyHandlerUtils.handSendStringMsg(myHandler, HandShowNoticeLayout, getString(R.string.measurement_ended, deviceMacTag));
            btn_start_work.setText(R.string.begin_read_temp);
            btn_start_work.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            if (durationTimer != null) {
                durationTimer.cancel();
            }
        }
    }

    /**
     * 结束测温
     */
    private void doUpdateTempEndTime() {
        if(!isAdded()) return;
        // Only a logged-in user whose run has a server id gets an end-time request; it carries
        // tempId and tempCreateTime to UpdateTempEndTimeService.
        if (!preferencesUtils.getUserId().isEmpty()) {
            if (!tempId.isEmpty()) {
                Intent intent = new Intent(mContext, UpdateTempEndTimeService.class);
                intent.putExtra("tempId", tempId);
                intent.putExtra("tempCreateTime", tempCreateTime);
                getActivity().startService(intent);
            }
        }
    }

    public void updateDurationTimer() {
        // Each run first schedules the next one a second later on the same Timer, then writes a
        // fixed command to the device, so the chain goes on even when the write throws. It ends
        // when durationTimer is cancelled, since a cancelled Timer rejects further schedules. The
        // elapsed time since startWorkTime is posted on every call, including the first one from
        // startWork.
        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateDurationTimer();
                try {
                    BluetoothUtils.writeDeviceOrder(mContext, BluetoothUtils.getBleDeviceByMac(deviceMacTag), serviceUUID,
                            writeUUID, MyTextUtils.hexToBytes("A103A4"));
                } catch (Exception e) {
                    Log.e(TAG, deviceMacTag + "--onReceive:获取温度出错" + e.getMessage());
                }
            }
        }, 1000);
        MyHandlerUtils.handSendStringMsg(myHandler, HandChangeDurationTime,
                MyDateUtils.getTimeDifferenceTime(mContext, startWorkTime, MyDateUtils.getDateTimeNow("")));
    }



    /**
     * 初始化PopupWindow数据
     *
     * @return
     */
    public ArrayList<Family> initDatas() {
        // The list ends with an empty Family that the grid shows as the add tile; with three
        // stored members, positions 0 to 2 are members and position 3 opens AddMemberActivity.
        ArrayList<Family> datas = new ArrayList<>();
        ArrayList<Family> allFamilyList = FamilyDao.queryFamily(mContext,"");
        datas.addAll(allFamilyList);
        datas.add(new Family());//加号
        return datas;
    }

    public void selFamilyUserByUserId(Context context, String userId) {
        // Asks the server for all members of the user. The reply's "result" field goes to handler
        // case 2, which saves it and opens the popup; failures, errors and unparsable replies go
        // to case 3 as a toast.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .build();
        String url = "familyCtrl/selFamilyUserByUserId.do";
        GeneralHttpConnector.sendGeneralRequestBody(context, url, formBody, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int resultCode) {
                Log.e(TAG, "onFailure: " + resultCode);
                MyHandlerUtils.handSendStringMsg(myHandler, 3,
                        mContext.getString(R.string.obtain_family_infos_faile) + resultCode);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    getFamResult = jsonObject.getString("result");
                    MyHandlerUtils.handSendStringMsg(myHandler, 2, getFamResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyHandlerUtils.handSendStringMsg(myHandler, 3,
                            mContext.getString(R.string.obtain_family_infos_wrong) + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                Log.e(TAG, "onError: " + result);
                MyHandlerUtils.handSendStringMsg(myHandler, 3,
                        mContext.getString(R.string.obtain_family_infos_error) + result);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 解析json
     *
     * @param result
     */
    public void analyzeJson(String result) {
        // "HasNoFamily" means the server has no members for this user, so the local rows go too.
        if ("HasNoFamily".equals(result)) {
            FamilyDao.deleteFamily(mContext, "");
            BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
            return;
        }
        // Parsing happens before the delete, so an unparsable reply leaves the local members as
        // they were. On success all rows are replaced and the broadcast reaches this page's
        // receiver, which refreshes the avatar.
        try {
            ArrayList<Family> list = SomeUtil.getObjList(result, Family.class);
            FamilyDao.deleteFamily(mContext, "");//删除所有数据
            FamilyDao.insertAllFamily(mContext, list);
            BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
        } catch (Exception e) {
            Log.e(TAG, "analyzeJson: " + e.getMessage());
        }
    }

    /**
     * 初始化自定义PopupWindow
     * 也就是头像fragment下的点击头像时 出现的弹窗
     */
    public void showAddMemberPopupWindow() {
        // A second tap while the popup is open is ignored. The grid is rebuilt from local data
        // each time, with the current member highlighted through its famId and nothing selected
        // until a tap.
        if (mPopupWindow != null && mPopupWindow.isShowing()) return;
        familyList = initDatas();
        selectFamily = null;//每次打开弹窗都未选中

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_member_popupwindow, null);
        GridView gridview_add_member = contentView.findViewById(R.id.gridview_add_member);//家人列表
        final AddMemberGridViewAdapter addMemberGridViewAdapter;
        if (family != null) {
            addMemberGridViewAdapter = new AddMemberGridViewAdapter(getActivity(), familyList, family.getFamId());
        } else {
            addMemberGridViewAdapter = new AddMemberGridViewAdapter(getActivity(), familyList, "");
        }
        gridview_add_member.setAdapter(addMemberGridViewAdapter);
        gridview_add_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap on the add tile opens AddMemberActivity and closes the popup; on a
                // member it only marks and highlights it, and the choice is committed when the
                // popup closes.
                isLongClick = false;
                if (position == familyList.size() - 1) {//如果是addmember，点击则跳到添加家庭成员界面
                    Intent intent2 = new Intent(getActivity(), AddMemberActivity.class);
                    getActivity().startActivityForResult(intent2, GoToAddMemberRequestCode);
                    mPopupWindow.dismiss();
                } else {//如果不是addmember,点击则会选中被点击的家庭成员
                    selectFamily = familyList.get(position);
                    addMemberGridViewAdapter.setBindFamId(selectFamily.getFamId());
                    addMemberGridViewAdapter.notifyDataSetChanged();
                }
            }
        });
        gridview_add_member.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a member opens UpdateMemberActivity with it, and isLongClick
                // stops the dismiss listener from also binding it to the device; a long press on
                // the add tile does nothing.
                isLongClick = true;
                //如果长按点击的是家人成员，则跳转到修改家人成员界面
                if (position != familyList.size() - 1) {
                    selectFamily = familyList.get(position);
                    Intent intent = new Intent(mContext, UpdateMemberActivity.class);
                    intent.putExtra("selectFamily", selectFamily);
                    startActivity(intent);
                    mPopupWindow.dismiss();
                }
                return false;
            }
        });
        // Anchored 10 pixels below the avatar; the animation style set here is switched off in
        // onPause and back on in onResume.
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.update();
        mPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mPopupWindow.showAsDropDown(iv_head_portrait, 0, 10);
        mPopupWindow.setOnDismissListener(new PopupWindowDismissListener());
    }

    //弹窗消失时调用
    class PopupWindowDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Closing the popup with no member tapped leaves the device binding untouched.
            if (selectFamily == null) {
                return;
            }
            try {
                //不是长按时，保存选中的家人
                if (!isLongClick) {
                    // Commit order: tell the server, make it this page's family and bind it to the
                    // device locally, then read the binding back, which sets famId and the avatar
                    // (the default picture for a member without an icon). The local check flag
                    // changes only after the server answers "UpdateSuccess".
                    updFamilyIsCheck(mContext, preferencesUtils.getUserId(), selectFamily.getFamId());
                    family = selectFamily;
                    //家庭id
                    BluetoothDevicesDao.updateDeviceBindFamId(mContext, deviceMacTag, selectFamily.getFamId());
                    updateHeadPortraitImage();
                }
            } catch (Exception e) {
                Log.e(TAG, "onDismiss: " + e.getMessage());
            }

        }
    }

    /**
     * 更新被check的家人
     */
    public void updFamilyIsCheck(Context context, String userId, String famId) {
        // The local check flag moves only after the server answers "UpdateSuccess", by posting the
        // famId argument to HandUpdateSelectedFamily; any other answer is dropped, and failures
        // are toasted through case 3.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("famId", famId)
                .build();
        String url = "familyCtrl/updFamilyIsCheck.do";
        GeneralHttpConnector.sendGeneralRequestBody(context, url, formBody, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int resultCode) {
                Log.e(TAG, "onFailure: " + resultCode);
                MyHandlerUtils.handSendStringMsg(myHandler, 3,
                        mContext.getString(R.string.update_family_check_state_faile) + resultCode);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    updateFamResult = jsonObject.getString("result");
                    if ("UpdateSuccess".equals(updateFamResult)) {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandUpdateSelectedFamily, famId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyHandlerUtils.handSendStringMsg(myHandler, 3,
                            mContext.getString(R.string.update_family_check_state_wrong) + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                Log.e(TAG, "onError: " + result);
                MyHandlerUtils.handSendStringMsg(myHandler, 3,
                        mContext.getString(R.string.update_family_check_state_error) + result);
            }

            @Override
            public void onComplete() {

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 将标记设置成可播放提示音
     */
    public void startChangePlayTimer() {
        // Starts a 15-minute (900 000 ms) quiet window on the first alarm; a call inside the
        // window returns at once, so it is not extended. Example: an alarm at minute 0 sounds, one
        // at minute 5 is silent, one at minute 16 sounds again.
        if (isPlayingVoice) return;
        isPlayingVoice = true;
        if (changePlayTimer == null) {
            changePlayTimer = new Timer();
        }
        changePlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isPlayingVoice = false;
            }
        }, 15 * 60 * 1000);//15分钟
    }


    /**
     * 摄氏度切华氏度
     */
    private void refreshViewAfterSetTempUnit() {
        //UI展示
        temperatureList.clear();
        // Reloads the stored rows and rebuilds chart and dial so every axis and point label
        // carries the newly chosen unit symbol.
        temperatureList.addAll(TemperatureDao.getAllTemperatureDatas(mContext, famId, devId));
        initLineChart(temperatureList);//刷新折线图
        dashboardView.initView();
        dashboardView.postInvalidate();
        tv_max_temperature_str2.setText(preferencesUtils.getTemperatureUnit());//更新最高温度单位
    }

    /**
     * 上传设备数据
     */
    public void startServiceUploadData(Context context, String tempId) {
        // Accepts only a numeric id: it becomes tempId, is saved in preferences and starts
        // UploadTemperatureService with the member id. Any other reply clears tempId, so the run
        // continues locally without valid-reading or end-time records.
        if(MyTextUtils.isNumeric(tempId)) {
            this.tempId = tempId;
            Log.i(TAG, deviceMacTag + "---startServiceUploadData:---tempId==" + this.tempId);
            preferencesUtils.setTempId(this.tempId);
            Intent intent = new Intent(context, UploadTemperatureService.class);
            intent.putExtra("tempId", tempId);
            intent.putExtra("famId", famId);
            ServiceUtil.startService(getActivity(), intent);
        }else{
            this.tempId="";
            Log.e(TAG, "startServiceUploadData开始测温生成id出错: "+tempId );
        }
    }

    /**
     * 注册广播接收者
     */
    private void registerReceiver() {
        // Registered on the host activity as not exported, so these custom actions are accepted
        // only from inside the app; onDestroy removes it through unRegisterReceiver.
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.SendOrReceiverTempture");         //收到数据了（温度值）
        filter.addAction("com.dalvonor.healthy.changeTemperatureNumber");        //发送更新UI数据
        filter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");           //连接失败广播
        filter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");        //连接成功广播
        filter.addAction("com.dalvonor.healthy.DisConnectDeviceBroadcast");      //服务断开设备广播
        filter.addAction("com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast"); //电量广播
        filter.addAction("SetGridBrocast");                                      //设置网格员
        filter.addAction("DelGridBrocast");                                      //删除网格员
        filter.addAction("com.dalvonor.healthy.DownloadFamilyFinishBroadcast");  //家人信息下载完成
        filter.addAction("com.dalvonor.healthy.DeleteFamilySuccessBroadcast");   //家人已被删除
        filter.addAction("com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast"); //切换为摄氏度
        filter.addAction("com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast"); //切换为华氏度
        filter.addAction("com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast"); //重命名名字
        filter.addAction("com.dalvonor.healthy.ChangePagerIndexBroadcast");
        filter.addAction("com.dalvonor.healthy.InsertDeviceDbBroadcast");
        filter.addAction("com.dalvonor.healthy.ShowRemindShutdownDialogBrocast");
        filter.addAction("com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast");
        ContextCompat.registerReceiver(getActivity(), receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);                            //注册广播接收者
    }

    /**
     * 注销广播接收者
     */
    private void unRegisterReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);                         //注销广播接收者
        }
    }


    /**
     * 数据刷新UI
     *
     * @param value
     */
    private void refreshUi(String value) {
        // Stores every reading in Celsius: in Fahrenheit mode the value is converted before the
        // insert, while the alarm test and the dial use it as received. The whole series is then
        // read back so temperatureList matches the table.
        detectionTime = MyDateUtils.getDateTimeNow(null);

        if ("℉".equals(preferencesUtils.getTemperatureUnit())) {
            TemperatureDao.insertTemperature(mContext, famId, devId, detectionTime,
                    MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(value)));
        } else {
            TemperatureDao.insertTemperature(mContext, famId, devId, detectionTime, value);
        }
        temperatureList.clear();
        temperatureList.addAll(TemperatureDao.getAllTemperatureDatas(mContext, famId, devId));
        // A valid reading needs the same string three times in a row: for 36.5, 36.5, 36.5 the
        // count reaches 1 and then 2, and the third reading stores one valid row, given a server
        // tempId, and resets the count to 0. stableTempCount keeps growing over the same run and
        // is reset only by a different value.
        if (lastTemperatureValue.equals(value)) {
            validitySameCount++;
            if (validitySameCount >= 2) {
                if (tempId != null && !tempId.isEmpty()) {
                    String tempValues = value;
                    if ("℉".equals(preferencesUtils.getTemperatureUnit())) {
                        tempValues = MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(value));
                    }
                    validityTemperatureValue = tempValues;
                    ValidityTemperatureDao.insertValidityTemperature(mContext, tempId, famId, detectionTime,
                            tempValues, tempCreateTime, tempUpdateTime);
                }
                validitySameCount = 0;
            }
            stableTempCount++;
        } else {
            validitySameCount = 0;
            stableTempCount = 0;

        }
        lastTemperatureValue = value;
        Log.e(TAG, "stableTempCount = " + stableTempCount + "---温度值：" + lastTemperatureValue + "---高温值：" + preferencesUtils.getHighWarnTemp() + "---低温值：" + preferencesUtils.getLowWarnTemp());
        // Alarms stop for a value that has not changed: ten identical readings bring
        // stableTempCount to 9, so the tenth raises none until a different value arrives.
        // Thresholds come from preferences as strings and are compared as floats.
        if (stableTempCount < 9) {
            if (Float.parseFloat(lastTemperatureValue) > Float.parseFloat(preferencesUtils.getHighWarnTemp())) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandHighTempWarning, "");
            } else if (Float.parseFloat(lastTemperatureValue) < Float.parseFloat(preferencesUtils.getLowWarnTemp())) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandLowTempWarning, "");
            }
        }

        // Every view change goes through myHandler, like the page's other updates.
        MyHandlerUtils.handSendStringMsg(myHandler, HandRotateDashboardView, value);

        // The chart rebuild and the maximum label both read the table state produced by the insert
        // above, so they include this reading.
        MyHandlerUtils.handSendStringMsg(myHandler, HandFreshLineChart, "");
        String maxTemperature = TemperatureDao.getMaxTemperature(getActivity(), famId, devId);//摄氏度
        MyHandlerUtils.handSendStringMsg(myHandler, HandChangeMaxTemperature, maxTemperature);
    }

    /**
     * 当正在接收数据的时候，设备断开了连接
     */
    private void disconnect() {
        // Marks the compensation as ended and posts the disconnect case, which stops a running
        // measurement; 34.0 ℃ and 93.2 ℉ are the same temperature, sent as the message text.
        compensateUtil.setFirstTime(-2L);
        if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
            MyHandlerUtils.handSendStringMsg(myHandler, HandDisconnectDevice, "34.0");
        } else {
            MyHandlerUtils.handSendStringMsg(myHandler, HandDisconnectDevice, "93.2");
        }
    }

    /**
     * 消息文本显示
     *
     * @param string
     */
    public void showNoticeLayout(String string) {
        // Each new notice cancels the pending hide so it gets the full 30 seconds; a cancelled
        // Timer cannot schedule again, hence the new one.
        if (closeNoticeTimer != null) {
            closeNoticeTimer.cancel();
            closeNoticeTimer = null;
        }
        linelayout_notice.setVisibility(View.VISIBLE);
        ArrayList<String> infos = new ArrayList<>();
        infos.add(string);
        tv_mess_info.setData(infos);
        closeNoticeTimer = new Timer();
        closeNoticeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //发送消息
                MyHandlerUtils.handSendStringMsg(myHandler, HandHideNoticeLayout, "");
            }
        }, WARNING_TIME);
    }

    /*********************************************************************
     * 折线图的初始化   折线图的初始化   折线图的初始化   折线图的初始化
     *********************************************************************/
    //折线图的初始化
    private void initLineChart(ArrayList<Temperature> temperatureList) {
        // Builds axis labels, then lines, then the window. Above 30 readings the view shows the
        // last thirty, so 45 readings give left 16 and right 45; otherwise it spans 0 to 30.
        initXYvalue(temperatureList);//添加X,Y轴的标注值
        setLineData(temperatureList);//填入折线数据
        if (temperatureList.size() > canSeePointNumber) {
            showChartView(temperatureList.size() - (canSeePointNumber - 1), temperatureList.size());
        } else {
            showChartView(0, canSeePointNumber);
        }
    }

    public void showChartView(float value1, float value2) {
        // Allows horizontal container scrolling and zoom on both axes; the visible window is
        // applied last by resetViewport.
        chart.setInteractive(true);
        chart.setZoomEnabled(true);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        chart.setValueSelectionEnabled(isValueSelectionEnabled);
        chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        resetViewport(value1, value2);
    }

    /**
     * 添加X、Y轴的值（添加X、Y轴坐标的说明）
     */
    public void initXYvalue(ArrayList<Temperature> temperatureArrayList) {
        mAxisXValues.clear();
        for (int j = 0; j < temperatureArrayList.size(); j++) {
            // X labels take each time string from index 11 on, so every stored time must be at
            // least 11 characters long; label j sits at x = j + 1, matching the point positions in
            // setLineData.
            String substring = temperatureArrayList.get(j).getTime().substring(11, temperatureArrayList.get(j).getTime().length());
            mAxisXValues.add(new AxisValue(j + 1).setLabel(substring));//标签"
        }

        mAxisYValues.clear();
        // Eight Y labels run from min - 0.5 in steps of (max - min + 1) / 8: with stored min 36.0
        // and max 37.0 they are 35.5, 35.75 up to 37.25, printed with one decimal plus the unit.
        // The top value, max + 0.5, gets no label.
        for (int j = 0; j < 8; j++) {
            float minTemperature = Float.parseFloat(TemperatureDao.getMinTemperature(getActivity(), famId, devId));
            minTemperature -= 0.5f;
            float maxTemperature = Float.parseFloat(TemperatureDao.getMaxTemperature(getActivity(), famId, devId));
            maxTemperature += 0.5f;
            float span = maxTemperature - minTemperature;
            span /= 8f;
            minTemperature += span * j;
            mAxisYValues.add(new AxisValue(minTemperature).setLabel(fnum.format(minTemperature) + preferencesUtils.getTemperatureUnit()));//标签
        }
    }

    /**
     * 设定当前显示的视图范围
     */
    private void resetViewport(float left, float right) {
        // 设置视图区域（y轴方向的最大值，最小值）
        final Viewport v = new Viewport(chart.getMaximumViewport());
        // The same 0.5 padding as the Y labels sets bottom and top, first on the maximum viewport
        // and then on the current one, whose left and right choose the visible x range.
        float minTemperature = Float.parseFloat(TemperatureDao.getMinTemperature(getActivity(), famId, devId));
        minTemperature -= 0.5f;
        v.bottom = minTemperature;
        float maxTemperature = Float.parseFloat(TemperatureDao.getMaxTemperature(getActivity(), famId, devId));
        maxTemperature += 0.5f;
        v.top = maxTemperature;
        chart.setMaximumViewport(v);
        // 手动设定当前视窗显示的坐标轴范围
        v.left = left;
        v.right = right;
        chart.setCurrentViewport(v);
    }

    /**
     * 设定折线 属性（所有的属性值都在前面定义好了的）
     */
    private void setLineData(ArrayList<Temperature> temperatureArrayList) {
        List<Line> lines = new ArrayList<Line>();

        //处理每一条折线
        for (int i = 0; i < numberOfLines; ++i) {
            // Each reading becomes a point at x = j + 1 with the stored value as y; its label
            // reads time, a full-width space, value and unit, and shows only for the selected
            // point.
            List<PointValue> values = new ArrayList<PointValue>();
            if (temperatureArrayList.size() > canSeePointNumber) {
                //处理每一个点
                for (int j = 0; j < temperatureArrayList.size(); j++) {
                    String substring = temperatureArrayList.get(j).getTime().substring(11, temperatureArrayList.get(j).getTime().length());
                    PointValue pointValue = new PointValue(j + 1, Float.parseFloat(temperatureArrayList.get(j).getTemp()));
                    pointValue.setLabel(substring + "　" + temperatureArrayList.get(j).getTemp() + preferencesUtils.getTemperatureUnit());
                    values.add(pointValue);
                }

            } else {
                //处理每一个点
                for (int j = 0; j < temperatureArrayList.size(); j++) {
                    String substring = temperatureArrayList.get(j).getTime().substring(11, temperatureArrayList.get(j).getTime().length());
                    PointValue pointValue = new PointValue(j + 1, Float.parseFloat(temperatureArrayList.get(j).getTemp()));
                    pointValue.setLabel(substring + "　" + temperatureArrayList.get(j).getTemp() + preferencesUtils.getTemperatureUnit());
                    values.add(pointValue);
                }
            }
            Line line = new Line(values);
            line.setColor(ContextCompat.getColor(mContext, R.color.linechart_color));
            line.setShape(shape);
            line.setCubic(isCubic);
            line.setFilled(isFilled);
            line.setHasLabels(hasLabels);
            line.setHasLabelsOnlyForSelected(hasLabelForSelected);
            line.setHasLines(hasLines);
            line.setHasPoints(hasPoints);
            line.setHasGradientToTransparent(hasGradientToTransparent);
            // The formatter prints one decimal, and a point radius of 0 hides the dots, leaving
            // only the curve.
            line.setFormatter(new SimpleLineChartValueFormatter(1));
            line.setPointRadius(0);
            line.setPointColor(ContextCompat.getColor(mContext, R.color.linechart_point_color));
            lines.add(line);
        }

        data = new LineChartData(lines);

        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis();
            axisX.setTextSize(8);   //设置字体大小
            axisX.setHasTiltedLabels(false);
            axisX.setTextColor(Color.BLACK);  //设置字体颜色
            axisX.setHasLines(false);//x轴分割线
            axisX.setMaxLabelChars(6);
            axisX.setValues(mAxisXValues);    //填充X轴的坐标名称
            axisY.setTextSize(10);//设置字体大小
            axisY.setHasTiltedLabels(false);  //Y轴坐标名字是否有点斜屏幕
            axisY.setTextColor(Color.BLACK);  //设置字体颜色
            axisY.setHasLines(true);//y轴分割线
            axisY.setValues(mAxisYValues);//填充y轴坐标名
            data.setValueLabelBackgroundAuto(false);
            data.setValueLabelBackgroundEnabled(false);
            data.setValueLabelBackgroundColor(Color.WHITE);
            data.setValueLabelsTextColor(ContextCompat.getColor(mContext, R.color.linechart_point_color));
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);
    }

    /**
     * 告诉服务器设备开始测温了，并获取测温id
     *
     * @param context
     */
    private void addTempApp(final Context context, String devId, String userId, String famId, String tempTimeTodegree,
                            String tempCreateTime, String tempUpdateTime) {
        // Registers the run with the server. Success posts the "result" field to
        // HandAddTempAppSuccess, which starts the upload if it is numeric; failures and errors are
        // only logged, leaving tempId empty for the whole run.
        FormBody formBody = new FormBody.Builder()
                .add("devId", devId)
                .add("userId", userId)
                .add("famId", famId)
                .add("tempTimeTodegree", tempTimeTodegree)
                .add("tempCreateTime", tempCreateTime)
                .add("tempUpdateTime", tempUpdateTime)
                .build();
        String url = "tempCtrl/addTempApp.do";
        GeneralHttpConnector.sendGeneralRequestBody(context, url, formBody, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int resultCode) {
                Log.e(TAG, "开始测温onFailure: " + resultCode);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String tempId = jsonObject.getString("result");
                    MyHandlerUtils.handSendStringMsg(myHandler, HandAddTempAppSuccess, tempId);
                } catch (JSONException e) {
                    Log.e(TAG, "onSuccess:开始测温出错 " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                Log.e(TAG, "开始测温onError: " + result);
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Handler
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued after the fragment is detached are dropped, since getString
            // and the views need an attached fragment.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                // Cases 0 and 1 do nothing; 2 and 3 carry the results of the family requests.
                case 0:
                    break;
                case 1:
                    break;
                case 2://获取所有的家人返回情况
                    analyzeJson(msg.obj.toString());
                    showAddMemberPopupWindow();//显示popupwindow
                    break;
                case 3:
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case HandChangeTemperatureText:
                    tv_temperature.setText(msg.obj.toString());
                    break;
                case HandRotateDashboardView://转动刻度表
                    // Values of 0 or below leave the dial where it is.
                    if (Float.parseFloat(msg.obj.toString()) > 0) {
                        dashboardView.rotatePointer(Float.parseFloat(msg.obj.toString()));
                    }
                    break;
                // High and low alarms share one scheme: the opposite dialog is closed, then,
                // outside the quiet window, vibration and tone follow their preference flags ("1"
                // means on), the tone is stopped WARNING_TIME later through soundHandler, the
                // 15-minute window starts and the dialog opens.
                case HandHighTempWarning://温度告警
                    //低温报警显示时，关闭低温报警
                    if (lowTempDialog != null && lowTempDialog.isShowing()) {
                        lowTempDialog.dismiss();
                    }
                    if (!isPlayingVoice) {
                        if (preferencesUtils.getAlarmVibrationPrompt().equals("1")) {
                            VibratorUtils.vibrateArraySetting(mContext, new long[]{10, 500, 500, 500, 500, 500}, false);
                        }
                        if (preferencesUtils.getAlarmPromptTone().equals("1")) {
                            soundUtils.warningSound();
                            soundHandler.sendEmptyMessageDelayed(0, WARNING_TIME);
                        }
                        startChangePlayTimer();
                        //显示高温弹窗
                        if (highTempDialog != null && !highTempDialog.isShowing()) {
                            highTempDialog.show();
                        } else if (highTempDialog == null) {
                            highTempDialog = MyDialogUtils.showWarnHighTempDialog(mContext, deviceName, soundHandler);
                            highTempDialog.show();
                        }
                    }
                    break;
                case HandLowTempWarning://低温默认告警
                    //高温报警显示时，关闭高温报警
                    if (highTempDialog != null && highTempDialog.isShowing()) {
                        highTempDialog.dismiss();
                    }
                    if (!isPlayingVoice) {
                        if (preferencesUtils.getAlarmVibrationPrompt().equals("1")) {
                            VibratorUtils.vibrateArraySetting(mContext, new long[]{10, 500, 500, 500, 500, 500}, false);
                        }
                        if (preferencesUtils.getAlarmPromptTone().equals("1")) {
                            soundUtils.warningSound();
                            soundHandler.sendEmptyMessageDelayed(0, WARNING_TIME);
                        }
                        startChangePlayTimer();
                        //显示低温弹窗
                        if (lowTempDialog != null && !lowTempDialog.isShowing()) {
                            lowTempDialog.show();
                        } else if (lowTempDialog == null) {
                            lowTempDialog = MyDialogUtils.
                                    showWarnLowTempDialog(mContext, deviceName + "-" + deviceMacTag, soundHandler);
                            lowTempDialog.show();
                        }
                    }

                    break;

                // Shows the device online and restores the stop label if a measurement survived
                // the drop; a connect flagged "sortFragment" skips the vibration.
                case HandConnectDevice://连接设备
                    tv_bluetooth_name.setText(deviceMacTag);
                    tv_bluetootn_state.setText(getString(R.string.online));
                    tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.sky_blue));
                    if (isReceiveData) {
                        btn_start_work.setText(R.string.over_read_temp);
                        btn_start_work.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    }
                    if (msg.obj != null && msg.obj.toString().equals("sortFragment")) {
                        break;
                    }
                    Log.i(TAG, "handleMessage:连接上了---deviceName==" + deviceName +
                            "---deviceMacTag==" + deviceMacTag + "---deviceMac==" + deviceMac);
                    VibratorUtils.vibrate(mContext, 300);//震动
                    break;
                case HandDisconnectDevice://断开设备
                    // Going offline ends a running measurement here: the end time is requested,
                    // the notice is posted and the polling timer stops.
                    tv_bluetootn_state.setText(getString(R.string.offline));
                    tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    VibratorUtils.vibrateArraySetting(mContext, new long[]{100, 250, 100, 250, 100}, false);
                    if (isReceiveData) {
                        isReceiveData = false;
                        doUpdateTempEndTime();
                        MyHandlerUtils.handSendStringMsg(myHandler, HandShowNoticeLayout, getString(R.string.measurement_ended, deviceMacTag));
                    }
                    btn_start_work.setText(R.string.begin_read_temp);
                    btn_start_work.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    if (durationTimer != null) {
                        durationTimer.cancel();
                    }
                    break;
                case HandFreshLineChart:
                    initLineChart(temperatureList);
                    break;
                case HandChangeMaxTemperature:
                    tv_max_temperature.setText(msg.obj.toString());
                    break;
                case HandChangeDurationTime: //持续时间
                    tv_duration.setText(msg.obj.toString());
                    break;
                case HandGetBatteryLevel: //获取电量值
                    // The level is a whole percent from the battery broadcast; at 5 or below each
                    // report also brings a toast and a vibration.
                    horbatteryView.setPower(Integer.parseInt(msg.obj.toString()));
                    tv_battery.setText(Integer.parseInt(msg.obj.toString()) + "%");
                    Log.i(TAG, "===获取到电量===" + msg.obj.toString());
                    //电量过低时提醒充电
                    if (Integer.parseInt(msg.obj.toString()) <= 5) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.insufficient_power_please_charge_the_equipment));
                        VibratorUtils.vibrate(mContext, 500);
                    }
                    break;
                case HandAddTempAppSuccess://更新temId
                    // The trimmed server reply is checked for being numeric in
                    // startServiceUploadData.
                    startServiceUploadData(mContext, msg.obj.toString().trim());//上传温度数据到到服务器
                    break;
                case HandFreshHeadPortrait://刷新visible数据
                    updateHeadPortraitImage();
                    break;
                case HandSetDeviceCentigradeSuccessResult://单位摄氏度
                    refreshViewAfterSetTempUnit();
                    tv_temperature.setText("0.0℃");
                    // Only the maximum label is converted, and only when the unit really changed
                    // since lastTempUnit; the current reading resets to 0.0 until the next value
                    // arrives.
                    if (lastTempUnit.equals("℉")) {
                        tv_max_temperature.setText(MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(tv_max_temperature.getText().toString().trim())));
                    }
                    lastTempUnit = preferencesUtils.getTemperatureUnit();
                    break;
                case HandSetDeviceFahrenheitSuccessResult://单位华氏度
                    refreshViewAfterSetTempUnit();
                    tv_temperature.setText("0.0℉");
                    if (lastTempUnit.equals("℃")) {
                        tv_max_temperature.setText(MyTextUtils.centigradeToFahrenheit(Double.parseDouble(tv_max_temperature.getText().toString().trim())));
                    }
                    lastTempUnit = preferencesUtils.getTemperatureUnit();
                    break;
                case HandDisconnectDelayed:
                    // Two seconds after an unplanned drop: if the device is connected again by
                    // then nothing changes; otherwise the simulation stops and the measurement is
                    // ended.
                    if (BleManager.getInstance().isConnected(deviceMacTag)) {
                        return;
                    }
                    //关闭延时断开定时器
                    stopDisconnectTimer();
                    disconnect();
                    break;


                case HandShowNoticeLayout://消息通知
                    // End-of-run sound and vibration each follow their own preference flag.
                    if (preferencesUtils.getEndPromptTone().equals("1")) {
                        soundUtils.finishNoticeSound();
                    }
                    if (preferencesUtils.getEndVibrationPrompt().equals("1")) {
                        VibratorUtils.vibrate(mContext, 500);
                    }
                    isShowingNoticeLayout = true;
                    showNoticeLayout(msg.obj.toString());
                    break;
                case HandHideNoticeLayout://隐藏通知
                    isShowingNoticeLayout = false;
                    linelayout_notice.setVisibility(View.GONE);
                    break;
                case HandRenameSuccessConnectDevice://更改设备名成功
                    deviceName = msg.obj.toString().trim();
                    // The new name is kept in deviceName, while the label keeps showing the MAC.
                    tv_bluetooth_name.setText(deviceMacTag);
                    break;

                case HandShowShutdownDialog:
                    // Built on first use and reused afterwards; an exception from show() is logged
                    // instead of propagating.
                    if (remindShutdownDialog == null) {
                        remindShutdownDialog = MyDialogUtils.showRemindShutdownDialog(mContext);
                    }
                    if (remindShutdownDialog != null && !remindShutdownDialog.isShowing()) {
                        try {
                            remindShutdownDialog.show();
                        } catch (Exception e) {
                            Log.e(TAG, "handleMessage:temp--remindShutdownDialog出错：" + e.getMessage());
                        }
                    }
                    break;
                case HandCloseShutdownDialog:
                    if (remindShutdownDialog != null && remindShutdownDialog.isShowing()) {
                        remindShutdownDialog.dismiss();
                    }
                    break;
                case HandUpdateSelectedFamily:
                    // Runs only after the server confirmed the selection in updFamilyIsCheck.
                    FamilyDao.updateFamilyCheckByFamId(mContext, msg.obj.toString().trim());
                    break;
                case 999:
                    // Posted when the grid contact is deleted; the label falls back to the add
                    // prompt when no phone is left in preferences.
                    String str = preferencesUtils.getGridPhone();
                    if (!TextUtils.isEmpty(str)) {
                        tv_wgy.setText(str);
                    } else {
                        tv_wgy.setText(R.string.add_wgy);
                    }
                    break;
                case HandChangePagerIndex:
                    // pageIndex and pageSize were written by the receiver just before this
                    // message.
                    tv_title.setText(getString(R.string.temperature) + "(" + pageIndex + "/" + pageSize + ")");
                    break;
                case HandSimulatedTemperature://模拟温度
                    // Simulated readings take the same path as real ones, so they are stored,
                    // charted and alarm-checked alike, but they never enter temperListTemp.
                    refreshUi(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 广播接收者
     * 用来接收蓝牙相关的广播数据
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            // This page sends this action itself with the corrected value; the page whose MAC
            // matches only adds the unit symbol and posts the text.
            if (action.equals("com.dalvonor.healthy.changeTemperatureNumber")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    String temp = intent.getStringExtra("temperature");
                    if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandChangeTemperatureText, temp + "℃");
                    } else {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandChangeTemperatureText, temp + "℉");
                    }
                }
            } else if (action.equals("com.dalvonor.healthy.SendOrReceiverTempture")) {//刷新UI数据
                // Raw reading from the device link. The MAC extra must be present, and readings
                // for other pages' devices stop here.
                if (intent.getStringExtra("deviceMacTag").isEmpty()) return;
                if (!intent.getStringExtra("deviceMacTag").equals(deviceMacTag)) {
                    return;
                }
                // A failed battery write is only logged, and the reading is still processed.
                countTimes++;
                if (countTimes >= 5) {
                    countTimes = 0;
                    try {
                        BluetoothUtils.writeDeviceOrder(mContext, BluetoothUtils.getBleDeviceByMac(deviceMacTag), serviceUUID,
                                writeUUID, MyTextUtils.hexToBytes("A303A6"));
                    } catch (Exception e) {
                        Log.e(TAG, deviceMacTag + "--onReceive:获取电量出错" + e.getMessage());
                    }
                }
                if (!isReceiveData) return;
                //解析数据
                String temper = intent.getStringExtra("temperature").trim();
                String temperCompensation = "";
                // Correction runs in three steps: compensateUtil's value, a fixed offset by band,
                // then the user's per-device offset, each added in BigDecimal. If compensateUtil
                // returns 36.9 the result is 36.6, 37.1 gives 36.6, 37.5 gives 36.7, and a stored
                // offset of 0.2 turns that last one into 36.9.
                temperCompensation = "" + compensateUtil.getTemperature(Double.parseDouble(temper));

                if (Float.parseFloat(temperCompensation) < 37.0f) {
                    temperCompensation = new BigDecimal(temperCompensation).add(new BigDecimal("-0.3")).toString();
                } else if (Float.parseFloat(temperCompensation) >= 37 && Float.parseFloat(temperCompensation) < 37.3f) {
                    temperCompensation = new BigDecimal(temperCompensation).add(new BigDecimal("-0.5")).toString();
                } else if (Float.parseFloat(temperCompensation) >= 37.3f) {
                    temperCompensation = new BigDecimal(temperCompensation).add(new BigDecimal("-0.8")).toString();
                }
                String compensationTemperature = preferencesUtils.getCompensationTemperature(deviceMacTag);
                if (!TextUtils.isEmpty(compensationTemperature)) {
                    temperCompensation = new BigDecimal(temperCompensation).add(new BigDecimal(compensationTemperature)).toString();
                }
                // The shown number carries the per-device user offset too, so it is the value that
                // gets charted, stored and checked against the alarms.
                BroadcastUtil.sendBroadcastPutValue(mContext, "com.dalvonor.healthy.changeTemperatureNumber", "deviceMacTag",
                        intent.getStringExtra("deviceMacTag"),
                        "temperature", temperCompensation);
                // Only measured readings enter the ten-value window the simulation draws from.
                addTemperList(Double.parseDouble(temperCompensation));
                Log.i(TAG, isReceiveData + "####温度：" + intent.getStringExtra("temperature").trim()
                        + "--本界面deviceMacTag==" + deviceMacTag
                        + "--数据来源mac==" + intent.getStringExtra("deviceMacTag"));
                //刷新UI
                refreshUi(temperCompensation);
            } else if (action.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {   //连接上发送命令
                if (!deviceMacTag.equals(intent.getStringExtra("deviceMac"))) return;
                // A reconnect stops the simulation and clears every pending myHandler message,
                // which includes the delayed disconnect check and any queued view update.
                stopDisconnectTimer();
                myHandler.removeCallbacksAndMessages(null);    //清空handler
                deviceMac = intent.getStringExtra("deviceMac");
                deviceName = intent.getStringExtra("deviceName");
                if (deviceName == null) deviceName = "";
                Log.i(TAG, "onReceive: 收到广播---deviceMacTag==" + deviceMacTag + "----deviceMac==" + deviceMac + "---deviceName==" + deviceName);
                // The UUIDs stored here are what the polling and battery commands are written
                // with.
                serviceUUID = intent.getStringExtra("serviceUUID");      //发现服务的服务UUID
                notifyUUID = intent.getStringExtra("notifyUUID");        //设备通知UUID
                writeUUID = intent.getStringExtra("writeUUID");          //设备写入UUID
                myBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, deviceMac);
                if (deviceMac.equals(deviceMacTag)) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandConnectDevice, intent.getStringExtra("sortFragment"));
                }
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            } else if (action.equals("com.dalvonor.healthy.ConnectFailBroadcast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                }
            } else if (action.equals("com.dalvonor.healthy.DisConnectDeviceBroadcast")) {  //断开连接
                Log.e(TAG, "onReceive: 断开了deviceMacTag==" + deviceMacTag + ",,,receiver==" + intent.getStringExtra("deviceMacTag"));
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    // A manual close ends the run at once; any other drop starts simulated
                    // readings and checks again after DISCONNECT_DELAYED.
                    if (preferencesUtils.isManualClose(deviceMacTag)) {
                        disconnect();
                    } else {
                        //开启延时断开定时器
                        startDisconnectTimer();
                        myHandler.sendEmptyMessageDelayed(HandDisconnectDelayed, DISCONNECT_DELAYED);
                    }
                }
            } else if (action.equals("com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast")) {//电量通知
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandGetBatteryLevel, intent.getStringExtra("batteryLevel"));
                }
            } else if (action.equals("com.dalvonor.healthy.DownloadFamilyFinishBroadcast")) {//刷新fragment
                // Both member events only refresh the avatar, which also re-resolves famId and so
                // the stored series.
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshHeadPortrait, "");
            } else if (action.equals("com.dalvonor.healthy.DeleteFamilySuccessBroadcast")) {//删除了家庭成员
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshHeadPortrait, "");
            } else if (action.equals("com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast")) {//切换为摄氏度
                MyHandlerUtils.handSendStringMsg(myHandler, HandSetDeviceCentigradeSuccessResult, "");
            } else if (action.equals("com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast")) {//切换为华氏度
                MyHandlerUtils.handSendStringMsg(myHandler, HandSetDeviceFahrenheitSuccessResult, "");
            } else if (action.equals("com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandRenameSuccessConnectDevice, intent.getStringExtra("newDeviceName"));
                }
            } else if (action.equals("com.dalvonor.healthy.ShowRemindShutdownDialogBrocast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandShowShutdownDialog, intent.getStringExtra("temperrature"));
                }
            } else if (action.equals("com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast")) {//关闭弹窗
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandCloseShutdownDialog, "");
                }
            } else if (action.equals("com.dalvonor.healthy.ChangePagerIndexBroadcast") || action.equals("com.dalvonor.healthy.InsertDeviceDbBroadcast")) {
                // Both actions carry the pager's new count and this page's index; the title is
                // redrawn on the handler.
                pageSize = intent.getStringExtra("pageSize");
                pageIndex = intent.getStringExtra("pageIndex");
                MyHandlerUtils.handSendStringMsg(myHandler, HandChangePagerIndex, "");
            } else if ("SetGridBrocast".equals(action)) {
                String gridPhone = intent.getStringExtra("grid");
                // Set straight on the label, and an empty number leaves it unchanged; deleting
                // goes through case 999, which rereads the preference.
                if (!TextUtils.isEmpty(gridPhone)) {
                    tv_wgy.setText(gridPhone);
                }
            } else if ("DelGridBrocast".equals(action)) {
                MyHandlerUtils.handSendStringMsg(myHandler, 999, "");
            }
        }
    }

    /**
     * 取最大值和最小值
     *
     * @return 0为最小值，1为最大值
     */
    private double[] getMaxAndMiniTemper() {
        // Returns {-1, -1} for an empty window; otherwise index 0 holds the minimum and index 1
        // the maximum.
        double[] tepers = new double[]{-1, -1};
        if (temperListTemp.size() > 0) {
            tepers[0] = Collections.min(temperListTemp);
            tepers[1] = Collections.max(temperListTemp);
        }
        return tepers;
    }

    /**
     * 取（最大值-最小值）/10
     *
     * @return 平均值
     */
    private double getAverage() {
        // Returns a tenth of the window's spread, not a mean: min 36.2 and max 37.2 give about
        // 0.1, the per-second step of the simulation; -1 for an empty window.
        if (temperListTemp.size() > 0) {
            double temperMin = Collections.min(temperListTemp);
            double temperMax = Collections.max(temperListTemp);
            BigDecimal bd1 = new BigDecimal(temperMax);
            BigDecimal bd2 = new BigDecimal(temperMin);
            double cut = bd1.subtract(bd2).doubleValue();
            return DoubleUtils.divide(cut, 10.0);
        } else {
            return -1;
        }
    }

    /**
     * 1：下降，2：上升或不变，-1：数据量不足
     *
     * @return
     */
    private int getTemperTrend() {
        int change = 0;
        // Compares only the last two readings; a tie counts as rising (2).
        if (temperListTemp.size() < 2) {
            return -1;
        }
        BigDecimal bd1 = new BigDecimal(temperListTemp.get(temperListTemp.size() - 1));
        BigDecimal bd2 = new BigDecimal(temperListTemp.get(temperListTemp.size() - 2));
        double cut = bd1.subtract(bd2).doubleValue();
        if (cut < 0) {
            change = 1;//下降
        } else {
            change = 2;//上升
        }
        return change;
    }

    /**
     * 开启延时断开timer
     */
    private void startDisconnectTimer() {
        // Seeds temper with the window minimum, then each second moves it one step by the trend
        // and subtracts a band offset. With min 36.0, max 37.0 and a falling trend: 36.0 - 0.1 =
        // 35.9, minus 0.2 gives 35.7, then 35.4 and 35.1. Simulated values never enter the window,
        // so step and trend stay fixed while the timer runs.
        if (disconnectTimer == null) {
            disconnectTimer = new Timer();
        }
        final double[] maxAndMini = getMaxAndMiniTemper();
        temper = maxAndMini[0];
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked on every tick, so stopping the measurement silences the timer without
                // cancelling it; an empty window or a single reading also emits nothing.
                if (!isReceiveData) return;//测温停止就不再发模拟数据
                double average = getAverage();
                if (average == -1) return;//返回-1，样本数据不足，不再生成模拟数据
                int trend = getTemperTrend();//获取数据变化趋势
                Log.e(TAG, "最低值" + maxAndMini[0] + "--temper： + " + temper + "---平均值：" + average);
                if (trend == -1) return; //数据不足
                if (trend == 1) {//下降
                    temper = DoubleUtils.sub(temper, average);
                } else if (trend == 2) {//上升
                    temper = DoubleUtils.add(temper, average);
                }

                if (temper < 36.8f) {
                    temper -= 0.2f;
                } else if (temper >= 36.8f && temper < 37.0) {
                    temper -= 0.3f;
                } else if (temper >= 37f && temper < 37.3f) {
                    temper -= 0.5f;
                } else if (temper >= 37.3f) {
                    temper -= 0.8f;
                }
                // Formatted to two decimals with a decimal point in every locale, e.g. "36.35", and
                // charted and stored on the main thread, which also redraws the chart.
                MyHandlerUtils.handSendStringMsg(myHandler, HandSimulatedTemperature, String.format(Locale.US, "%.2f", temper));
            }
        }, 0, 1000);
    }

    /**
     * 停止延时断开timser
     */
    private void stopDisconnectTimer() {
        // The Timer is also nulled because a cancelled Timer cannot schedule again;
        // startDisconnectTimer then builds a fresh one.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    private void initEvent() {


    }

}
