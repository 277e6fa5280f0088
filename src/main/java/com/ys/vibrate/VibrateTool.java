package com.ys.vibrate;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Static wrapper around the system Vibrator. Init must run first. The effect methods return
 * quietly while vibrator is null, but IsSupport, the Check methods and GetID need it set.
 */
public class VibrateTool 
{

	public static Vibrator vibrator = null;
	
	/**
	 * 初始化对象，请在上下文环境创建时执行该语句
	 * @param c   上下文环境
	 */
	public static void Init(Context c)
	{
		vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * 检验当前设备是否支持振动器提供振幅控制
	 * @return true:支持;false:不支持
	 */
	public static boolean IsSupport()
	{
		// Support means a vibrator, amplitude control and API 26+. Devices lacking amplitude
		// control therefore get no vibration at all, even for predefined effects.
		boolean hasVibrator = vibrator.hasVibrator();
		boolean hasAmplitudeControl = vibrator.hasAmplitudeControl();
		int sdkInt = Build.VERSION.SDK_INT; // 当前Android运行系统的Api版本
        // 1 when API is 26 (O) or higher, else 0.
        sdkInt = sdkInt >=Build.VERSION_CODES.O?1:0;
        
		return hasVibrator && hasAmplitudeControl && 1 == sdkInt;
	}
	
	/**
	 * 取消震动
	 */
	public static void Cancel()
	{
		if(vibrator != null)
			vibrator.cancel();
	}
	
	/**
	 * 触发单脉冲振动，需要安卓版本最低26
	 * @param milliseconds 振动时长，单位 毫秒
	 * @param amplitude    振幅范围 -1~255,如果没有振幅控制抛出异常IllegalArgumentException
	 */
	public static void VibrateOneshot(long milliseconds,int amplitude)
	{
		if(vibrator == null)
			return;
		
		if(!IsSupport())
			return;
		
		// milliseconds must be positive and amplitude 1 to 255 or DEFAULT_AMPLITUDE (-1). Other
		// values throw IllegalArgumentException. Because the effect is built before Cancel, a bad
		// argument leaves the current vibration running.
		VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliseconds, amplitude);
		
		// Any running effect, including a repeating waveform, is stopped first.
		Cancel();
		
		vibrator.vibrate(vibrationEffect);
	}
	
	/**
	 * 波形振动，由数组按间隔控制振动的开关
	 * 该方法会忽略每个时间间隔的振幅来进行重复，直到振动取消
	 * @param sequence  波形振动的的间隔时间数组，按奇数为振动，偶数为停止执行
	 * @param repeatNum 处理波形的索引，如果不需要循环则为-1或0，如果循环则为开始循环的索引
	 *                  -1(不循环),0~sequence.length-1(循环起始索引)
	 */
	public static void VibrateIntervals(long[] sequence, int repeatNum)
	{
		if(vibrator == null)
			return;
		
		if(!IsSupport())
			return;
		
		// Entries alternate wait and vibrate, starting with a wait. For example {0,200,100,200}
		// vibrates 200 ms, pauses 100 ms, then vibrates 200 ms. A repeat index of -1 plays once;
		// any valid index loops from that entry until Cancel.
		VibrationEffect vibrationEffect = VibrationEffect.createWaveform(sequence, repeatNum);
		
		Cancel();
		
		vibrator.vibrate(vibrationEffect);
	}
	
	/**
	 * 波形振动，由数组按间隔控制振动的开关和振动的强度
	 * 
	 * @param sequence      波形振动的的间隔时间数组，按奇数为振动，偶数为停止执行
	 * @param amplitudes    对应每段时常的振动的强度，如果时间间隔为间隔停止则为0
	 * @param repeatNum     处理波形的索引，如果不需要循环则为-1或0，如果循环则为开始循环的索引
	 *                      -1(不循环),0~sequence.length-1(循环起始索引)
	 */
	public static void VibrateWaveform(long[] sequence,int[] amplitudes, int repeatNum)
	{
		if(vibrator == null)
			return;
		
		if(!IsSupport())
			return;
		
		// sequence and amplitudes must be the same length, and amplitude 0 means off. For example
		// timings {0,200,100,200} with {0,255,0,128} give a strong pulse, then a weaker one.
		VibrationEffect vibrationEffect = VibrationEffect.createWaveform(sequence,amplitudes,repeatNum);
		
		Cancel();
		
		vibrator.vibrate(vibrationEffect);
	}
	
	/**
	 * 预定义的振动模式，与系统当前震动效果同步，需要最低震动版本最低安卓版本29
	 * @param effectId 效果id，
	 *                  VibrationEffect.EFFECT_CLICK         用于UI界面点击反馈
	 *                  VibrationEffect.EFFECT_DOUBLE_CLICK  用于UI界面双击反馈
	 *                  VibrationEffect.EFFECT_HEAVY_CLICK   强烈点击
	 *                  VibrationEffect.EFFECT_TICK 
	 * 不进行震动停止模式
	 */
	public static void VibratePredefined(int effectId)
	{
		if(vibrator == null)
			return;
		
		if(!IsSupport())
			return;
		
		// createPredefined exists from Android 10 (Q, API 29) on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;
		
		// effectId should be one of the VibrationEffect.EFFECT_ constants.
		VibrationEffect vibrationEffect = VibrationEffect.createPredefined(effectId);
		
		Cancel();
		
		vibrator.vibrate(vibrationEffect);
	}
	
	/**
	 * 编排基元，效果比振动模式差，但可以同时触发
	 * @param consts  编排的震动常量id
	 *                    VibrationEffect.Composition.PRIMITIVE_CLICK loose click
	 *                    VibrationEffect.Composition.PRIMITIVE_NOOP  未指定效果
	 *                    VibrationEffect.Composition.PRIMITIVE_QUICK_FALL     fast release
	 *                    VibrationEffect.Composition.PRIMITIVE_QUICK_RISE    fast break
	 *                    VibrationEffect.Composition.PRIMITIVE_SLOW_RISE     slow up
	 *                    VibrationEffect.Composition.PRIMITIVE_SPIN          swirl
	 *                    VibrationEffect.Composition.PRIMITIVE_THUD          up and down
	 *                    VibrationEffect.Composition.PRIMITIVE_TICK          click point
	 * @param scales  编排振动常量对应的强度 范围 0~1
	 * @param delays  编排振动常量间隔震动的时间
	 */
	public static void VibrateComposition(int[] consts,float[] scales,int[] delays)
	{
		if(vibrator == null)
			return;
		
		if(!IsSupport())
			return;
		
		// startComposition exists from Android 11 (R, API 30) on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return;
		
		// The three arrays are read at the same index, so scales and delays must be at least as
		// long as consts. For example consts {CLICK, THUD}, scales {1f, 0.5f}, delays {0, 50} play
		// a full click, then a half-strength thud 50 ms later.
		VibrationEffect.Composition composition = VibrationEffect.startComposition();
		for(int i =0;i < consts.length; i++)
		{
			composition.addPrimitive(consts[i], scales[i], delays[i]);
		}
		
		VibrationEffect vibrationEffect = composition.compose();
		
		Cancel();
		
		vibrator.vibrate(vibrationEffect);
	}
	
	/**
	 * 检查预定义效果的支持状态，不支持或安卓版本低于11时返回null
	 * 检查的效果:
	 *                  VibrationEffect.EFFECT_TICK 
	 *                  VibrationEffect.EFFECT_CLICK         用于UI界面点击反馈
	 *                  VibrationEffect.EFFECT_HEAVY_CLICK   强烈点击
	 *                  VibrationEffect.EFFECT_DOUBLE_CLICK  用于UI界面双击反馈
	 * @return 返回对应效果支持的状态表
	 *                  NO        振动中没有引入指定效果
                        YES       振动会准确提供指定效果
                        YES_BUT_PREREQUISITE_NEEDED  振动会提供指定效果，但可能有必要的先决条件，导致效果在某些时候打开或关闭。
                        UNKNOWN   效果不受此API支持
	 */
	public static int[] CheckEffectsSupport()
	{
		if(!IsSupport())
			return null;
		int sdkInt = Build.VERSION.SDK_INT; // 当前Android运行系统的Api版本
		// R is API 30.
		if(sdkInt < Build.VERSION_CODES.R)
			return null;
		
		int[] effectIds = new int[]
		{
			VibrationEffect.EFFECT_TICK,
			VibrationEffect.EFFECT_CLICK,
			VibrationEffect.EFFECT_HEAVY_CLICK,
			VibrationEffect.EFFECT_DOUBLE_CLICK
		};
		// Results follow the order of effectIds: 0 TICK, 1 CLICK, 2 HEAVY_CLICK, 3 DOUBLE_CLICK.
		// Each value is a Vibrator.VIBRATION_EFFECT_SUPPORT_ constant.
		return vibrator.areEffectsSupported(effectIds);
	}
	
	/**
	 * 检查当前设备是否支持对应的画面震动单体，只能获取首个震动效果的结果其余震动效果结果会排列在数组，需要安卓11及以上
	 * 检查的基元:
	 *                    VibrationEffect.Composition.PRIMITIVE_CLICK loose click
	 *                    VibrationEffect.Composition.PRIMITIVE_THUD          up and down
	 *                    VibrationEffect.Composition.PRIMITIVE_SPIN          swirl
	 *                    VibrationEffect.Composition.PRIMITIVE_QUICK_RISE    fast break
	 *                    VibrationEffect.Composition.PRIMITIVE_SLOW_RISE     slow up
	 *                    VibrationEffect.Composition.PRIMITIVE_QUICK_FALL     fast release
	 *                    VibrationEffect.Composition.PRIMITIVE_TICK          click point
	 *                    VibrationEffect.Composition.PRIMITIVE_LOW_TICK
	 * @return 返回结果数组，如果是true说明支持
	 */
	public static boolean[] CheckPrimitivesSupported()
	{
		if(!IsSupport())
			return null;
		int sdkInt = Build.VERSION.SDK_INT; // 当前Android运行系统的Api版本
		if(sdkInt < Build.VERSION_CODES.R)
			return null;
		
		// One boolean per primitive, in the order passed.
		return vibrator.arePrimitivesSupported(
				VibrationEffect.Composition.PRIMITIVE_CLICK,
				VibrationEffect.Composition.PRIMITIVE_THUD,
				VibrationEffect.Composition.PRIMITIVE_SPIN,
				VibrationEffect.Composition.PRIMITIVE_QUICK_RISE,
				VibrationEffect.Composition.PRIMITIVE_SLOW_RISE,
				VibrationEffect.Composition.PRIMITIVE_QUICK_FALL,
				VibrationEffect.Composition.PRIMITIVE_TICK,
				VibrationEffect.Composition.PRIMITIVE_LOW_TICK);
	}
	
	/**
	 * 获取对应的画面震动单体的时长，需要安卓12及以上
	 * 检查的基元:
	 *                    VibrationEffect.Composition.PRIMITIVE_CLICK loose click
	 *                    VibrationEffect.Composition.PRIMITIVE_THUD          up and down
	 *                    VibrationEffect.Composition.PRIMITIVE_SPIN          swirl
	 *                    VibrationEffect.Composition.PRIMITIVE_QUICK_RISE    fast break
	 *                    VibrationEffect.Composition.PRIMITIVE_SLOW_RISE     slow up
	 *                    VibrationEffect.Composition.PRIMITIVE_QUICK_FALL     fast release
	 *                    VibrationEffect.Composition.PRIMITIVE_TICK          click point
	 *                    VibrationEffect.Composition.PRIMITIVE_LOW_TICK
	 * @return 返回各基元时长的数组，单位 毫秒
	 */
	public static int[] CheckPrimitivesDurations()
	{
		if(!IsSupport())
			return null;
		int sdkInt = Build.VERSION.SDK_INT; // 当前Android运行系统的Api版本
		// S is API 31.
		if(sdkInt < Build.VERSION_CODES.S)
			return null;
		
		// Durations in milliseconds, in argument order; 0 for a primitive the device does not
		// support.
		return vibrator.getPrimitiveDurations(
			VibrationEffect.Composition.PRIMITIVE_CLICK,
			VibrationEffect.Composition.PRIMITIVE_THUD,
			VibrationEffect.Composition.PRIMITIVE_SPIN,
			VibrationEffect.Composition.PRIMITIVE_QUICK_RISE,
			VibrationEffect.Composition.PRIMITIVE_SLOW_RISE,
			VibrationEffect.Composition.PRIMITIVE_QUICK_FALL,
			VibrationEffect.Composition.PRIMITIVE_TICK,
			VibrationEffect.Composition.PRIMITIVE_LOW_TICK);
	}
	
	/**
	 * 获取当前震动器id
	 * @return 当前震动器id
	 *         -1 below Android 12 (S), where getId does not exist
	 */
	public static int GetID()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return -1;
		return vibrator.getId();
	}
}
