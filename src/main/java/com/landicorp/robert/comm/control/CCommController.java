/*
 * Runs two-way audio-jack packet communication with a wired accessory, from framing and playback
 * to decoding and ACK/NAK replies. Open builds and starts several threads: a send HandlerThread
 * running SendHandler, a listen HandlerThread running ListenHandler, RecvThread, and the play and
 * decode threads taken from the CSetting. The public Send* methods clone the payload and post it
 * to SendHandler. SendHandler splits it into frames, plays each frame and blocks on
 * mHandoutNotifyQueue until RecvThread pushes a decoded reply or the wait times out. Every
 * listener callback is posted to ListenHandler, which drops it unless the controller is open.
 * Close or a failed Open calls release, which stops all threads and restores the saved media
 * volume.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

/**
 * 描述：提供对音频通讯的管理控制、编解码等操作，实现了外部输入接口，可以接收外部发送的数据包并进行音频数据发送，也可以解码接收到的
 * 音频数据形成数据包并进行上层数据的回调。
 */
public class CCommController {
	/*
	 * 等待线程退出的最长时间（毫秒）
	 */
	protected static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;
	/*
	 * 规范化返回的错误码值
	 */
	public static final int ERROR_SUCCESS = 0;
	/**
	 * Negative codes are returned by Open and the Send* methods, or passed to onError through
	 * ListenHandler; ERROR_SUCCESS (0) is the only success value.
	 */
	public static final int ERROR_CTRL_SEND_DATA_FAIL = -1;
	public static final int ERROR_CTRL_SEND_DATA_TIMEOUT = -2;
	public static final int ERROR_CTRL_AUDIOTRACK_WRITE = -3;
	public static final int ERROR_CTRL_AUDIORECORD_READ = -4;
	public static final int ERROR_CTRL_AUDIORECORD_INIT = -5;
	public static final int ERROR_CTRL_AUDIOTRACK_INIT = -6;
	public static final int ERROR_CTRL_UNOPEN = -7;
	public static final int ERROR_CTRL_ILLEGALARGUMENTS = -8;
	public static final int ERROR_CTRL_LOSSAUDIOFOCUS = -9;
	public static final int ERROR_CTRL_NODEVICEDETECTED = -10;
	public static final int ERROR_CTRL_UNPACK = -11;

	public static final int ERROR_CTRL_UNKNOWE = -3000;

	/**
	 * 枚举类型： - STATE_SENDING - 发送中 - STATE_IDLE - 空闲 - STATE_CLOSE - 控制器关闭
	 */
	public static enum CTRL_STATE {
		/**
		 * GetCurrentState derives these values: CLOSE when not open, SENDING when SendHandler
		 * still has a queued non-ACK/NAK message, IDLE otherwise.
		 */
		STATE_SENDING, STATE_IDLE, STATE_CLOSE
	}

	/**
	 * 枚举类型： - PRJ_COMM_F2F - 使用 F2F 通信配置参数 - PRJ_COMM_MH - 使用 MH 通信配置参数
	 */
	public static enum CommProject {
		/**
		 * Open creates settings with CSettingFactory.MHCreate for PRJ_COMM_MH and with F2FCreate
		 * for any other value, null included.
		 */
		PRJ_COMM_F2F, PRJ_COMM_MH
	}

	/**
	 * 描述：音频通信管理类的回调接口，实现了音频数据回调、命令回调、接收错误回调、外设插拔回调等。
	 */
	public interface ICommControllerListener {
		// 发送确认
		void onSend(byte byCommand);

		// 参数同步
		void onParameter(byte[] contents);

		// 收到数据
		void onData(byte[] contents);

		// 发送取消或对方取消
		void onCancel(byte[] contents);

		// 要求对手关机
		void onShutdown(byte[] contents);

		// 收到消息
		void onMessage(byte[] contents);

		/**
		 * 错误回调。
		 * 
		 * @param error
		 *            相应错误码，其值为 CCommController 中以 ERROR 开头的常量，例如：
		 *            - ERROR_CTRL_SEND_DATA_FAIL - 重发达到最大次数后应答仍不正确。
		 *            - ERROR_CTRL_SEND_DATA_TIMEOUT - 重发达到最大次数后等待应答仍超时。
		 *            - ERROR_CTRL_AUDIOTRACK_WRITE - 写入 AudioTrack 失败。
		 *            - ERROR_CTRL_AUDIORECORD_INIT - 初始化或启动 AudioRecord 失败。
		 *            - ERROR_CTRL_AUDIOTRACK_INIT - 初始化或启动 AudioTrack 失败。
		 *            - ERROR_CTRL_UNPACK - 解包失败。
		 * @param errorDesc
		 *            错误描述
		 */
		void onError(int error, String errorDesc);

		// 检测到音频输出设备 .
		void onDevicePlugged();

		// 不能检测到任何音频输出设备.
		void onDeviceUnplugged();
	}

	/* 以下若干 STR_ERROR_**** 常量为建立各类错误时相关错误描述 */

	// 无法初始化或启动AudioTrack（播放器）
	protected static final String STR_ERROR_AUDIOTRACK_INIT = "Initial or start AudioTrack occur error.";
	// 无法初始化或启动AudioRecord（录音器）
	protected static final String STR_ERROR_AUDIORECORD_INIT = "Initial or start AudioRecord occur error.";
	// AudioRecord（录音器）读取数据失败
	protected static final String STR_ERROR_AUDIORECORD_READ = "AudioRecord record data fail.";
	// AudioTrack（播放器）写入数据失败
	protected static final String STR_ERROR_AUDIOTRACK_WRITE = "AudioTrack write data fail.";
	// 已发送的子帧数据等待应答包超时
	protected static final String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT = "Wait ack of sended sub data timeout.";
	// 已发送的子帧数据的应答包处理错误
	protected static final String STR_ERROR_SEND_DEAL_ACK_ERROR = "Deal with ACK of sended sub data wrong.";
	// 外设断开无法发送数据包
	protected static final String STR_ERROR_NODEVICEDETECTED = "No device detected.";
	// 无法保持音频焦点
	protected static final String STR_ERROR_LOSSAUDIOFOCUS = "Can't keep holding the AudioFocus.";
	// 解包发生错误
	protected static final String STR_ERROR_UNPACK = "Unpack data failure.";
	// 未知错误
	protected static final String STR_ERROR_UNKNOW = "Unknow error.";

	/*
	 * 数据控制器回调
	 */
	protected ICommControllerListener mListener = null;
	/*
	 * 控制器所在环境的上下文
	 */
	protected Context mContext = null;
	/*
	 * 音频管理器
	 */
	protected AudioManager mAudioManager = null;
	/*
	 * 消息监听回调线程的处理句柄
	 */
	protected Handler mListenHandler = null;
	/*
	 * 监听回调线程
	 */
	protected HandlerThread mListenThread = null;
	/*
	 * 播放线程，和decodeThread构成一对
	 */
	protected PlayThread mPlayThread = null;
	/*
	 * 解码线程，和playThread构成一对
	 */
	protected DecodeThread mDecodeThread = null;
	/*
	 * 配置参数，请参阅 {@link CSetting}
	 */
	protected CSetting mSetting = null;
	/*
	 * 协同例行处理线程的处理句柄
	 */
	protected Handler mRoutiHandler = null;
	/*
	 * 是否有效打开，当且仅当该变量为 true 才允许此控制器发送数据，否则返回 {@link
	 * #ERROR_CTRL_UNOPEN} 错误码
	 */
	protected boolean mHaveOpened = false;
	/*
	 * 发送数据线程
	 */
	protected HandlerThread mSendThread = null;
	/*
	 * 发送线程消息处理句柄
	 */
	protected SendHandler mSendHandler = null;
	/*
	 * 接收线程，一直等待 decodeQueue 队列中的解码包
	 */
	protected RecvThread mRecvThread = null;
	/*
	 * 存储已发送子数据包的应答响应以进行判断是否应该回调或重发的队列
	 */
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	/*
	 * 同步 mListener 监听器处理读的锁
	 */
	protected Object mListenerProtectLock = new Object();
	/*
	 * 备份进入控制器前系统音频音量的变量，当控制器初始化时会保存覆盖；退出时调用
	 * {@link #restoreSysMediaVolumn()} 恢复系统音量
	 */
	protected int mPreSysMediaVolume = 0;

	/**
	 * 描述：例行处理类，处理播放、录音线程的事件回调，例如初始化失败回调、数据写入结果。
	 */
	protected class CCtrlRoutineHandler extends CRoutineHandler {

		/**
		 * init builds this handler on the main looper and gives it to mSetting before fetching the
		 * play and decode threads, so those threads report their events through it.
		 */
		public CCtrlRoutineHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg 为调用消息时携带的信息( msg.obtain(...) )
			switch (msg.what) {
			// 数据写入 AudioTrack 失败
			case -1:
				Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
				if (msg.arg1 != -1) {
					switch (msg.arg1) {
					case 65:
					case 78:
						return;

					default:
						break;
					}
				}
				break;
			// 当音频数据写入完成之时
			case 0:
				Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");

				if (msg.arg1 != -1
						&& msg.arg1 != 65
						&& msg.arg1 != 78) {
					Logger.shareInstance()
							.writeLog(
									"I-CCommController.txt",
									"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
				}
				break;
			// 录音器初始化或启动失败
			case -2:
				Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:Initial or start AudioRecord occur error.");
				// This handler runs on the main thread, so the init failure is re-posted to
				// mListenHandler and onError runs on the listen thread; it is dropped there if the
				// controller is not open.
				mListenHandler.obtainMessage(
						ListenHandler.LISTEN_CALLBACK_ONERROR,
						ERROR_CTRL_AUDIORECORD_INIT, 0,
						STR_ERROR_AUDIORECORD_INIT).sendToTarget();
				break;
			// 播放器初始化或启动失败
			case -4:
				Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:Initial or start AudioTrack occur error.");
				mListenHandler.obtainMessage(
						ListenHandler.LISTEN_CALLBACK_ONERROR,
						ERROR_CTRL_AUDIOTRACK_INIT, 0,
						STR_ERROR_AUDIOTRACK_INIT).sendToTarget();
				break;
			}
		}

	}

	/**
	 * 描述：音频通信消息处理类，是一个Handler，负责将各个动作回调给ICommControllerListener的实现类（实例）
	 */
	protected class ListenHandler extends Handler {
		public static final int LISTEN_CALLBACK_ONSEND = 0;
		public static final int LISTEN_CALLBACK_ONPARAMETER = 1;
		public static final int LISTEN_CALLBACK_ONDATA = 2;
		public static final int LISTEN_CALLBACK_ONCANCEL = 3;
		public static final int LISTEN_CALLBACK_ONSHUTDOWN = 4;
		public static final int LISTEN_CALLBACK_ONMESSAGE = 5;
		public static final int LISTEN_CALLBACK_ONERROR = 6;
		public static final int LISTEN_CALLBACK_DEVICEPLUGGED = 7;
		public static final int LISTEN_CALLBACK_DEVICEUNPLUGGED = 8;

		public ListenHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// if this controller didn't open,return
			ICommControllerListener listener;
			// The listener is copied under the lock and called outside it, so release can clear
			// mListener without waiting for a slow callback to finish.
			synchronized (mListenerProtectLock) {
				if (mListener == null || !mHaveOpened)
					return;
				listener = mListener;
			}

			if (listener == null) {
				return;
			}
			byte[] contents = null;
			String errDesc = null;
			switch (msg.what) {
			// 发送数据
			case LISTEN_CALLBACK_ONSEND:
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onSend - ");
				listener.onSend((byte) msg.arg1);
				break;
			// 回调参数数据
			case LISTEN_CALLBACK_ONPARAMETER:
				// A message without a payload is delivered to the listener as an empty array,
				// never null; the same holds for the other byte[] callbacks below.
				contents = (msg.obj == null ? new byte[] {}
						: (byte[]) msg.obj);
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onParameter - " + contents.length
								+ " " + contents);
				listener.onParameter(contents);
				break;
			// 回调接收到的数据
			case LISTEN_CALLBACK_ONDATA:
				contents = (msg.obj == null ? new byte[] {}
						: (byte[]) msg.obj);
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onData - " + contents.length + " "
								+ contents);
				listener.onData(contents);
				break;
			// 回调取消发送
			case LISTEN_CALLBACK_ONCANCEL:
				contents = (msg.obj == null ? new byte[] {}
						: (byte[]) msg.obj);
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onCancel - " + contents.length + " "
								+ contents);
				listener.onCancel(contents);
				break;
			// 回调结束发送
			case LISTEN_CALLBACK_ONSHUTDOWN:
				contents = (msg.obj == null ? new byte[] {}
						: (byte[]) msg.obj);
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onShutDown - " + contents.length
								+ " " + contents);
				listener.onShutdown(contents);
				break;
			// 回调消息
			case LISTEN_CALLBACK_ONMESSAGE:
				contents = (msg.obj == null ? new byte[] {}
						: (byte[]) msg.obj);
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onMessage - " + contents.length + " "
								+ contents);
				listener.onMessage(contents);
				break;
			case LISTEN_CALLBACK_ONERROR:
				// An error posted without a description is reported with STR_ERROR_UNKNOW;
				// msg.arg1 carries the ERROR_* code.
				errDesc = (msg.obj == null ? new String(STR_ERROR_UNKNOW)
						: (String) msg.obj);
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - onError - " + errDesc);
				listener.onError(msg.arg1, errDesc);
				break;
			case LISTEN_CALLBACK_DEVICEPLUGGED:
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - devicePlugged");
				listener.onDevicePlugged();
				break;
			case LISTEN_CALLBACK_DEVICEUNPLUGGED:
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ListenCallback - deviceUnplugged");
				listener.onDeviceUnplugged();
				break;
			}
		}
	}

	/**
	 * 描述：应答响应的封装类，包含请求结果、包类型、包序号及包数据，供发送线程判断是否应该回调或重发。
	 */
	protected class HandoutNotify {
		/*
		 * 发送请求成功
		 */
		public static final int REQ_SUCC = 0;
		/*
		 * 写入AudioTrack失败
		 */
		public static final int REQ_WRITE_FAIL = 1;
		/*
		 * 读取AudioRecord失败
		 */
		public static final int REQ_READ_FAIL = 2;
		/*
		 * 清空发送队列或线程退出时，通知正在等待应答的发送线程结束等待
		 */
		public static final int REQ_EXIT = 3;
		/**
		 * Used for both type and number on REQ_EXIT notices, which carry no packet of their own.
		 */
		public static final int PARAM_INVALID = -1;

		// 应答包的包序号
		private int packNum = 0x00;
		// 相应的包类型
		private int packType = 0x00;
		// 存储请求处理结果
		private int request = REQ_EXIT;
		// 如果带有有效数据的话
		private byte[] packData = null;

		/**
		 * RecvThread builds REQ_SUCC notices with the decoded frame type and number and the whole
		 * reassembled payload; Exit and flushForSend build REQ_EXIT notices.
		 */
		public HandoutNotify(int request, int packType, int packNum, byte[] data) {
			this.request = request;
			this.packType = packType;
			this.packNum = packNum;
			this.packData = data;
		}

		// 获取包序号
		public int GetPackNum() {
			return this.packNum;
		}

		// 获取应答包的有效数据内容
		public byte[] GetPackData() {
			return this.packData;
		}

		// 获取应答请求结果值
		public int GetRequest() {
			return this.request;
		}

		// 获取应答包的包类型
		public int GetPackType() {
			return this.packType;
		}
	}

	/**
	 * 描述：音频数据发送类，负责将数据按照规定子帧最大数据量拆分为子包并逐个播放，每个子包播放后等待应答，
	 * 超时或应答不符时重发该子包。
	 */
	protected class SendHandler extends Handler {
		/**
		 * Once set by Exit, this flag is never cleared, so this handler drops every later message
		 * and stops any send in progress at its next check.
		 */
		private boolean exiting = false;// 退出发送标识
		/**
		 * Carried across packets: each packet starts numbering here, and the counter then moves 8
		 * past the number the packer ends on.
		 */
		private short nextPackNum = 0x00;// 下一个包数据发送包序号
		/**
		 * The number of resends per frame after the first play. With 3, a frame is played at most
		 * 4 times; with 0, the first failed wait ends the send.
		 */
		private int retryLimit = 3;// 发送数据重试最大次数
		/**
		 * A single PackageTool is reached through both interfaces: packer splits data into frames,
		 * and packContext sets frame size and starting number on the same object.
		 */
		private PackageTool packageTool = new PackageTool();
		private IToolPack packer = (IToolPack) packageTool;
		private IToolPackContext packContext = (IToolPackContext) packageTool;

		/*
		 * 描述：设置最大重试发送次数（允许时为3次，否则不重试）
		 */
		public void enableRetry(boolean bEnaRetry) {
			// Only reached through EnableRetry, which needs the controller open; the new limit
			// applies to the next failed wait, even inside a send already in progress.
			if (bEnaRetry)
				retryLimit = 3;
			else
				retryLimit = 0;
		}

		public SendHandler(Looper looper) {
			super(looper);
		}

		/*
		 * 描述：执行发送子帧线程退出的逻辑
		 */
		public void Exit() {
			// The flag must be set before the REQ_EXIT notice is pushed, so a sender woken by that
			// notice sees exiting and returns instead of resending.
			this.exiting = true;
			getLooper().getThread().interrupt();
			mHandoutNotifyQueue.increase(new HandoutNotify(
					HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID,
					HandoutNotify.PARAM_INVALID, null));
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"curThreadID = " + getLooper().getThread().getId()
							+ " name:" + getLooper().getThread().getName());
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			/**
			 * 通过handler发送包数据：先拆分为子包，逐个播放每个子包并等待应答，
			 * 应答正确才进行下一子包的发送，否则重发，超过重试次数则回调错误。
			 */
			if (exiting) {
				Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"SendHandler - mExit is true,return and loss all msgs");
				return;
			}
			// msg.what is the packet type and msg.obj is the copy made by Send, which may be null
			// for cancel and shutdown packets.
			byte[] dataReady = (byte[]) msg.obj;
			int dataType = msg.what;
			int sendCount = 0;
			int startFrameNum = 0;
			int curFrameRetryNum = 0;
			byte[] waitACKData = null;// 应答包携带的数据
			// Only the cancel, data, parameter and shutdown types are handled; any other type, ACK
			// and NAK included, is ignored by this switch.
			switch (dataType) {
			case 67:// 取消包
			case 68:// 数据包
			case 80:// 参数包
			case 83:// 关机包
				// 拆包
				packContext.ResetContext();
				packContext.SetPackSize(mSetting.getFrameMaxLength());
				packContext.SetPackNum(nextPackNum);
				sendCount = this.packer.PackData((byte) dataType, dataReady);
				// Example: if nextPackNum is 10 and the packer ends at 12, the next packet starts
				// at 20; the short cast wraps values past 32767.
				nextPackNum = (short) (packContext.GetPackNum() + 8);
				// check if device is detected
				if (!checkDeviceExist()) {
					Logger.shareInstance()
							.writeLog("I-CCommController.txt",
									"SendHandler - Ready send but isDevicePresent = false,return");
					return;
				}
				// Replies left over from an earlier packet, or REQ_EXIT notices from a flush, are
				// cleared here so they cannot be taken as the reply to this packet's first frame.
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"ready clear NotifyQueue.");
				mHandoutNotifyQueue.clear();// 发送前先清空应答通知队列
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"clear NotifyQueue complete.");
				// Frames go out strictly in order: the next frame is encoded only after the
				// current one gets an accepted reply.
				for (startFrameNum = 0; startFrameNum < sendCount; startFrameNum++) {
					// 将需要发送的子包数据暂存下来
					curFrameRetryNum = 0;
					// The frame is encoded once and the same samples are replayed on each resend.
					short[] playData = mPlayThread
							.EncodeData(this.packer.GetPackByIndex(
									startFrameNum).getPackData());
					// The wait timeout is the encoded frame's play time plus 2000, so a reply can
					// only arrive after the frame has been played out.
					int curPackPlayTime = mPlayThread.PlayTime(playData) + 2 * 1000;
					Logger.shareInstance().writeLog(
							"I-CCommController.txt",
							"SendHandler - sub frame data ["
									+ startFrameNum
									+ "]:"
									+ StringUtil.byte2HexStr(
											this.packer
													.GetPackByIndex(
															startFrameNum)
													.getPackData(),
											true));
					// Each pass of this loop plays the frame once. It ends by break on an accepted
					// reply, or by return on device loss, exit, write failure or too many retries.
					while (true) {
						// 将系统媒体音量音量初始化为最大
						initSysMediaVolumn();
						// check if device is detected
						if (!checkDeviceExist()) {
							Logger.shareInstance()
									.writeLog("I-CCommController.txt",
											"SendHandler - Sending but isDevicePresent = false,return");
							return;
						}
						// 准备发送当前子包数据，播放并等待应答
						Logger.shareInstance().writeLog(
								"I-CCommController.txt",
								"ready play [" + startFrameNum + "]"
										+ this.packer.GetPackByIndex(startFrameNum));
						// The type and frame number go along with the samples; the play thread
						// reports write results for them through the routine handler.
						mPlayThread
								.Play(playData,
										(byte) dataType,

										this.packer.GetPackByIndex(
												startFrameNum).getFrameNumber());
						Logger.shareInstance().writeLog("I-CCommController.txt",
								"play ok to queue");
						// decrease blocks for at most curPackPlayTime and yields null on timeout.
						// A REQ_EXIT notice from Exit, flushForSend or RecvThread ends the send
						// with no callback.
						if ((dataType != 65) && (dataType != 78))
						{
							// 异步等待应答
							HandoutNotify hoNotify = mHandoutNotifyQueue.decrease(curPackPlayTime);
							if (exiting) {
								Logger.shareInstance().writeLog(
										"I-CCommController.txt",
										"SendHandler - mExit is true,return");
								return;
							}
							/*
							 * if timeout or ack error,resend (up to retryLimit times)
							 */
							if (hoNotify != null) {
								if (hoNotify.GetRequest() == HandoutNotify.REQ_EXIT) {
									Logger.shareInstance().writeLog(
											"I-CCommController.txt",
											"SendHandler - HanoutNotify.REQ_EXIT");
									return;
								} else if (hoNotify.GetRequest() == HandoutNotify.REQ_SUCC) {
									// A data frame counts as delivered on an ACK whose number is
									// the frame's number plus one: frame 5 needs ACK 6, and frame
									// 32767 needs -32768 after the short cast.
									if (dataType == 68
											&& hoNotify.GetPackType() == 65
											&& hoNotify.GetPackNum() == (short) (this.packer
													.GetPackByIndex(startFrameNum)
													.getFrameNumber() + 1)) {
										Logger.shareInstance().writeLog(
												"I-CCommController.txt",
												"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
										break;
									} else if (dataType != 68
											&& dataType == hoNotify.GetPackType()) {
										/*
										 * 非数据包收到同类型的应答包，保存应答包数据并结束该子包的发送
										 */
										waitACKData = hoNotify.GetPackData();
										Logger.shareInstance().writeLog(
												"I-CCommController.txt",
												"SendHandler - HanoutNotify.REQ_SUCC recv "
														+ dataType);
										break;
									} else if (dataType == 68
											&& (hoNotify.GetPackType() == 68 || hoNotify
													.GetPackType() == 77)
											&& (sendCount - startFrameNum) <= 1) {
										// A data or message reply to the last frame (sendCount -
										// startFrameNum is 1) also ends a data send, as the reply
										// implies the peer took the data.
										Logger.shareInstance().writeLog(
												"I-CCommController.txt",
												"SendHandler - HanoutNotify.REQ_SUCC recv D/M "
														+ hoNotify.GetPackType());
										break;
									}
								} else if (hoNotify.GetRequest() == HandoutNotify.REQ_WRITE_FAIL) {
									/*
									 * 直接进行写入失败的回调
									 */
									mListenHandler
											.obtainMessage(
													ListenHandler.LISTEN_CALLBACK_ONERROR,
													ERROR_CTRL_AUDIOTRACK_WRITE, 0,
													STR_ERROR_AUDIOTRACK_WRITE)
											.sendToTarget();
									Logger.shareInstance().writeLog(
											"I-CCommController.txt",
											"SendHandler - HanoutNotify.REQ_WRITE_FAIL");
									return;
								} else {
									// REQ_READ_FAIL, and a REQ_SUCC reply matching none of the
									// rules above, fall through to the retry count below as a
									// failed attempt.
									Logger.shareInstance().writeLog(
											"I-CCommController.txt",
											"SendHandler - HanoutNotify.FAIL");
								}

							} else {
								if (exiting) {
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
									return;
								} else
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
							}
							// Example with retryLimit 3: failures 1 to 3 replay the frame, and the
							// fourth makes the count 4, which is above the limit, so an error is
							// reported.
							curFrameRetryNum++;
							if (curFrameRetryNum > retryLimit) {// if retry times>limit
								// A null notice means the last wait timed out, which is reported
								// as ERROR_CTRL_SEND_DATA_TIMEOUT; otherwise the last reply was
								// wrong, reported as ERROR_CTRL_SEND_DATA_FAIL.
								if (hoNotify == null) {
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - resend max times - timeout");
									mListenHandler
											.obtainMessage(
													ListenHandler.LISTEN_CALLBACK_ONERROR,
													ERROR_CTRL_SEND_DATA_TIMEOUT,
													0,
													STR_ERROR_SEND_WAIT_ACK_TIIMEOUT)
											.sendToTarget();
								} else {
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - resend max times - ACK ERROR");
									mListenHandler
											.obtainMessage(
													ListenHandler.LISTEN_CALLBACK_ONERROR,
													ERROR_CTRL_SEND_DATA_FAIL,
													0,
													STR_ERROR_SEND_DEAL_ACK_ERROR)
											.sendToTarget();
								}
								return;
							} else {
								Logger.shareInstance()
										.writeLog("I-CCommController.txt",
												"SendHandler - resend - "
														+ curFrameRetryNum);
							}
						}

					}
				}
				// onSend is posted only when every frame got an accepted reply; arg1 carries the
				// packet type.
				mListenHandler
						.obtainMessage(
								ListenHandler.LISTEN_CALLBACK_ONSEND, dataType,
								0).sendToTarget();
				// For parameter, cancel and shutdown packets, the payload of the last accepted
				// reply of the same type goes to the matching callback, and may be null.
				switch (dataType) {
				// 参数包
				case 80:
					dataReady = waitACKData;
					dataType = ListenHandler.LISTEN_CALLBACK_ONPARAMETER;
					break;
				// 取消包
				case 67:
					dataReady = waitACKData;
					dataType = ListenHandler.LISTEN_CALLBACK_ONCANCEL;
					break;
				// 关机包
				case 83:
					dataReady = waitACKData;
					dataType = ListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
					break;
				// Data packets end here, with onSend as their only callback.
				default:
					return;
				}
				mListenHandler
						.obtainMessage(dataType, dataReady).sendToTarget();
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"SendHandler - send to ListenHandler - " + dataType);
				break;
			}

		}

	}

	/**
	 * 描述：接收线程类，为数据收集工作线程，为线程阻塞机制的重要线程，和发送数据线程不同的是，接收线程的实体
	 * 会在音频通信管理实例类的生命周期中一直激活。
	 */
	protected class RecvThread extends Thread {
		/*
		 * 接收线程标识，若要退出只需调用{@link #Exit()}方法
		 */
		protected boolean mExit = false;
		/*
		 * wait 时间，0代表一直等待直到有数据
		 */
		protected static final long PACK_WAIT_ALWAYSE = 0;
		/*
		 * 解包对象
		 */
		protected IToolUnPack mToolUnPack = null;
		/*
		 * 解包上下文对象
		 */
		protected IToolPackContext mToolUnPackContext = null;
		/*
		 * 拆包对象
		 */
		protected IToolPack mToolPack = null;
		/*
		 * 拆包上下文对象
		 */
		protected IToolPackContext mToolPackContext = null;
		/**
		 * Separate tools for reassembling incoming frames and for packing outgoing ACK/NAK frames,
		 * so sending a reply never resets the reassembly state.
		 */
		protected PackageTool mUnPackageTool = new PackageTool();
		protected PackageTool mPackageTool = new PackageTool();

		public RecvThread() {
			mToolUnPack = (IToolUnPack) this.mUnPackageTool;
			mToolUnPackContext = (IToolPackContext) this.mUnPackageTool;
			mToolPack = (IToolPack) this.mPackageTool;
			mToolPackContext = (IToolPackContext) this.mPackageTool;
		}

		/**
		 * 描述：结束接收工作线程
		 */
		public void Exit() {
			// The loop checks mExit only after GetDataFromDecodeQueue returns, so the flag is
			// paired with an interrupt of the thread.
			this.mExit = true;
			interrupt();
		}

		// 发送应答包（目前仅为发送子帧ACK包或NAK包）
		private void sendDataWithoutAck(byte packType, short ackNum,
				byte[] contents) {
			IToolPack packager;
			IToolPackContext context;
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"RecvThread SendDataWithoutACK [" + packType + "]" + "["
							+ ackNum + "]");
			// ACK/NAK frames are packed with the shared frame size and played straight away,
			// without waiting for any reply.
			packager = (IToolPack) RecvThread.this.mToolPack;
			context = (IToolPackContext) RecvThread.this.mToolPackContext;
			context.ResetContext();
			context.SetPackSize(mSetting.getFrameMaxLength());
			context.SetPackNum(ackNum);
			// The reply number ackNum becomes the starting frame number, and contents is null for
			// the ACK and NAK calls in run.
			int sendCount = packager.PackData(packType, contents);
			for (int i = 0; i < sendCount; i++) {
				mPlayThread.Play(packager.GetPackByIndex(i).getPackData());
			}
		}

		@Override
		public void run() {
			super.run();
			// unPackager keeps partial frames between loop passes and returns a whole packet from
			// UnPackData once AddPack reports 0.
			IToolUnPack unPackager = mToolUnPack;
			int unPackRet = 0;
			short frameNumber = 0x00;
			byte frameType = 0;
			// The decode queue is reset before the first read, so audio decoded before this thread
			// started is not processed.
			mDecodeThread.Reset();
			/*
			 * 解码线程启动，此时解码队列已清空
			 */
			while (true) {
				// A wait of 0 blocks until a decoded frame is available; a null result skips
				// straight to the exit check.
				byte[] recordData = mDecodeThread
						.GetDataFromDecodeQueue(PACK_WAIT_ALWAYSE);// 一直等待直到有数据
				if (recordData != null) {
					CommPackage recvCommPack = new CommPackage(recordData);
					// AddPack returns 0 when a packet is complete and -10 or -11 when it is
					// incomplete or a repeat; any other value is an unpack failure.
					unPackRet = unPackager.AddPack(recvCommPack);
					frameType = recvCommPack.getFrameType();
					frameNumber = recvCommPack.getFrameNumber();
					recvCommPack.getFrameData();
					recvCommPack.getFrameLength();

					if (unPackRet == 0) {
						// 成功拼装的包
						byte[] hoDataSuc = unPackager.UnPackData();
						Logger.shareInstance().writeLog("I-CCommController.txt",
								"RecvThread - FRAME_SUCCESS - " + frameType);
						// Every completed packet, whatever its type, is pushed to
						// mHandoutNotifyQueue, which is how a waiting SendHandler gets its ACK or
						// its typed reply.
						mHandoutNotifyQueue
								.increase(new HandoutNotify(
										HandoutNotify.REQ_SUCC, frameType,
										frameNumber, hoDataSuc));
						// Message packets go only to onMessage, data packets are ACKed with their
						// frame number plus one and go to onData, and other types only wake the
						// sender.
						if (frameType == 77) {
							// 回调消息
							mListenHandler
									.obtainMessage(
											ListenHandler.LISTEN_CALLBACK_ONMESSAGE,
											hoDataSuc).sendToTarget();
						} else if (frameType == 68) {
							// 解包成功应该发送确认的应答包
							sendDataWithoutAck((byte) 65,
									(short) (frameNumber + 1), null);
							// 回调数据类型
							mListenHandler
									.obtainMessage(
											ListenHandler.LISTEN_CALLBACK_ONDATA,
											hoDataSuc).sendToTarget();
						} else {
							Logger.shareInstance().writeLog(
									"I-CCommController.txt",
									"RecvThread - FRAME_SUCCESS - ??? "
											+ frameType);
						}
					} else if (-10 != unPackRet && -11 != unPackRet) {
						// 解包失败：数据包回复 NAK，并回调错误
						Logger.shareInstance().writeLog("I-CCommController.txt",
								"RecvThread - FRAME_FAIL " + unPackRet
										+ " and SEND NAK "
										+ (int) (frameNumber + 1));
						// Only data frames are NAKed; a failure on any frame type still reports
						// ERROR_CTRL_UNPACK.
						if (recvCommPack.getFrameType() == 68) {
							sendDataWithoutAck((byte) 78,
									(short) (frameNumber + 1), null);
						}
						// 发送错误回调
						mListenHandler.obtainMessage(
								ListenHandler.LISTEN_CALLBACK_ONERROR,
								ERROR_CTRL_UNPACK, 0, STR_ERROR_UNPACK)
								.sendToTarget();
					} else {
						// 数据未完整或重复收到：数据包回复 ACK
						Logger.shareInstance().writeLog("I-CCommController.txt",
								"RecvThread - FRAME_NOT_OVER or REPEAT "
										+ unPackRet);
						// Data frames are ACKed even while the packet is incomplete or repeated,
						// so the sender moves on to its next frame or stops resending.
						if (recvCommPack.getFrameType() == 68) {
							sendDataWithoutAck(
									(byte) 65,
									(short) (frameNumber + 1), null);
						}
					}
				}
				// The exit flag is checked after each handled frame, so a frame already taken from
				// the queue is handled before the thread stops.
				if (mExit) {
					break;
				}
			}
			// A final REQ_EXIT notice wakes a SendHandler that may still be blocked waiting for a
			// reply that will no longer come.
			mHandoutNotifyQueue.increase(new HandoutNotify(
					HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID,
					HandoutNotify.PARAM_INVALID, null));
		}
	}

	/**
	 * 描述：验证控制器是否已经打开
	 * 
	 * @return 真代表已打开
	 */
	public synchronized boolean isOpened() {
		// The flag is set only after init succeeds and is cleared by Close or by a failed Open.
		return mHaveOpened;
	}

	/**
	 * 描述：打开控制器（如果已经打开，则释放后再重新打开）。
	 * 
	 * @param settings
	 *            - 配置参数 {@link AudioCommParam}
	 * @param cx
	 *            - 上下文（Activity）
	 * @param ncListener
	 *            - 控制器回调接口实例
	 * @param commProject
	 *            - 运行环境
	 * 
	 * @return <br>
	 *         - {@link #ERROR_SUCCESS} 成功 <br>
	 *         - {@link #ERROR_CTRL_AUDIORECORD_INIT} 无法初始化AudioRecord <br>
	 *         - {@link #ERROR_CTRL_AUDIOTRACK_INIT} 无法初始化AudioTrack <br>
	 *         - {@link java.lang.IllegalArgumentException} 相关参数无效（非法）
	 */
	public synchronized int Open(AudioCommParam settings, Context cx,
			ICommControllerListener ncListener, CommProject commProject) {
		// A null listener or context throws instead of returning a code; settings and commProject
		// are not checked here.
		if (ncListener == null || cx == null) {
			throw new IllegalArgumentException(
					"CCommController : Open arguments are invalid ; listener="
							+ ncListener + " cx=" + cx);
		}
		// Reopening tears everything down first, so two sets of threads never run at once.
		if (mHaveOpened) {
			Close();
		}
		// On failure, release stops the threads init already started, and the error code from init
		// is returned.
		int ret = init(settings, cx, ncListener, commProject);
		if (ret == ERROR_SUCCESS) {
			mHaveOpened = true;
		} else {
			release();
			mHaveOpened = false;
		}
		return ret;
	}

	/**
	 * 描述：设置系统媒体音量
	 */
	private void setMediaVolume(int nValume) {
		// Returns early without touching the stream when the volume is already at the target.
		if (mAudioManager == null)
			return;
		int nCurrVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (nValume == nCurrVolume)
			return;

		// 先直接设置音量，若未生效则逐级调整到目标音量
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nValume, 0);
		// Some devices do not apply a direct set; the remaining gap is covered by single-step
		// adjustments.
		int realVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (realVolume != nValume) {
			// 差
			int delta = Math.abs(realVolume - nValume);
			// 需要增加还是减少？
			int nFlag = realVolume < nValume ? AudioManager.ADJUST_RAISE
					: AudioManager.ADJUST_LOWER;
			// Example: target 15, with volume still at 10 after the set, gives a delta of 5 and 5
			// ADJUST_RAISE steps.
			for (int i = 0; i < delta; i++) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						nFlag, 0);
			}
		}
		// A volume still off target is only logged, never reported to the listener.
		if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != nValume)
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"setMediaStreamVolumn fail." + nValume);
	}

	/**
	 * 描述：初始化系统多媒体音量到最大。
	 */
	protected void initSysMediaVolumn() {
		// SendHandler calls this before each play attempt, so the music stream is raised to its
		// maximum for every frame played and every resend.
		if (mAudioManager == null)
			return;
		int nMaxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		setMediaVolume(nMaxVolumn);
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"initSysMediaVolumn complete.");
	}

	/**
	 * 描述：进入控制器前将系统媒体音量音量备份到mPreSysMediaVolume，以备离开控制器恢复系统音量
	 */
	protected void saveCurrentSysMediaVolumn() {
		if (mAudioManager == null)
			return;
		// Called only from init, so the saved value is the volume before this Open; release
		// restores it.
		mPreSysMediaVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 描述：重置系统音频为保存的系统音频
	 */
	protected void restoreSysMediaVolumn() {
		if (mAudioManager == null)
			return;
		// Restores the volume saved by init.
		setMediaVolume(mPreSysMediaVolume);
	}

	/**
	 * 初始化，建立参数，获取播放线程、接收数据线程、解码线程等处理句柄
	 * 
	 * @param settings
	 * @param cx
	 * @param ncListener
	 * @param commProject
	 * @return ERROR_SUCCESS，ERROR_CTRL_AUDIOTRACK_INIT，ERROR_CTRL_AUDIORECORD_INIT
	 */
	protected int init(AudioCommParam settings, Context cx,
			ICommControllerListener ncListener, CommProject commProject) {
		// The AudioManager is fetched here, and checkDeviceExist and the volume helpers return
		// early while it is null.
		this.mContext = cx;
		this.mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		/*
		 * 进入音频控制器前将系统音量保存
		 */
		saveCurrentSysMediaVolumn();
		// The listener is set before any thread starts, but ListenHandler still drops callbacks
		// until Open sets mHaveOpened.
		synchronized (mListenerProtectLock) {
			this.mListener = ncListener;
		}
		if (CommProject.PRJ_COMM_MH == commProject) {
			mSetting = CSettingFactory.MHCreate(settings);
		} else {
			mSetting = CSettingFactory.F2FCreate(settings);
		}
		// The routine handler goes into mSetting before getPlayThread and getDecodeThread are
		// called.
		mRoutiHandler = new CCtrlRoutineHandler(Looper.getMainLooper());
		mSetting.setRoutineHandler(mRoutiHandler);

		mPlayThread = mSetting.getPlayThread();
		mDecodeThread = mSetting.getDecodeThread();
		this.mPlayThread.setDaemon(true);
		this.mDecodeThread.setDaemon(true);
		// 将 ListenHandler 内部类实例的 Looper 分发给消息监听线程
		this.mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
		this.mListenThread.setDaemon(true);// backGround thread
		this.mListenThread.start();
		// HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
		// handler is bound to a ready looper.
		this.mListenHandler = new ListenHandler(this.mListenThread.getLooper());
		// 将 SendHandler 内部类实例的 Looper 分发给消息发送线程
		this.mSendThread = new HandlerThread("Robert.CCommController.SendThread");
		this.mSendThread.setDaemon(true);
		this.mSendThread.start();
		this.mSendHandler = new SendHandler(this.mSendThread.getLooper());
		// The send thread runs at a higher priority, which helps keep frame playback and reply
		// waiting on time.
		Process.setThreadPriority(this.mSendThread.getThreadId(),
				Process.THREAD_PRIORITY_MORE_FAVORABLE);
		// RecvThread starts before the decode thread and resets the decode queue at the top of
		// run.
		this.mRecvThread = new RecvThread();
		this.mRecvThread.setDaemon(true);
		this.mRecvThread.start();// 接收解码数据线程启动
		this.mPlayThread.Reset();
		this.mPlayThread.start();
		this.mDecodeThread.start();// 接收录音到队列的数据解码
		// 初始化audiotrack
		if (mPlayThread.ResumePlay() == false) {
			// If either resume fails, Open calls release, which stops every thread started above.
			return ERROR_CTRL_AUDIOTRACK_INIT;
		}
		// 启动解码
		if (mDecodeThread.ResumeDecode() == false) {
			return ERROR_CTRL_AUDIORECORD_INIT;
		}
		return ERROR_SUCCESS;
	}

	/**
	 * 释放控制器的所有线程及资源
	 * @used Close()
	 * @used Open()
	 */
	protected void release() {
		// Teardown order: decoding stops first so no new frames arrive; then the sender, the
		// receiver, playback and finally the listen looper. Each join waits at most
		// SLEEP_TIME_JOIN_THREADEXIT.
		if (mDecodeThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release decodeThread");
			mDecodeThread.Stop();
			try {
				mDecodeThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mSendThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release sendThread");
			// The looper quit drops queued send requests, and Exit wakes a send that is blocked
			// waiting for a reply.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			try {
				mSendThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mRecvThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release recvThread");
			mRecvThread.Exit();
			try {
				mRecvThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mPlayThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release playThread");
			// Pending audio is flushed before stop, so playback of queued frames does not hold up
			// the join.
			mPlayThread.Flush();
			mPlayThread.Stop();
			try {
				mPlayThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mListenThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release listenThread");
			mListenThread.getLooper().quit();
		}
		// Only the references are cleared here; Open always builds new threads and handlers
		// through init.
		mPlayThread = null;
		mDecodeThread = null;
		mSendHandler = null;
		mSendThread = null;
		mRecvThread = null;
		// 退出音频控制器前应该将系统音量恢复到进入音频控制器前的值
		restoreSysMediaVolumn();
		mContext = null;
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"ready wait listenThread quit");
		// Cleared under the lock, so once this block ends no ListenHandler message can reach the
		// old listener.
		synchronized (mListenerProtectLock) {
			mListener = null;
		}

		Logger.shareInstance().writeLog("I-CCommController.txt",
				"release complete.");
	}

	/**
	 * check if device is detected
	 * @used SendHandler
	 * @used isDevicePresent()
	 * @used Send()
	 */
	protected boolean checkDeviceExist() {
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"checkDeviceExist");
		// Presence of an accessory is taken to mean a wired headset is reported as connected; with
		// no AudioManager the result is false.
		if (mAudioManager != null)
			return mAudioManager.isWiredHeadsetOn();// if have outDev,return
													// true;
		return false;
	}

	/**
	 * flush for send all queue msg
	 * 
	 * @used flushSending()
	 */
	protected void flushForSend() {
		// Does nothing while closed, because mSendHandler may be null then.
		if (!mHaveOpened) {
			return;
		}
		// 移除发送队列中除 ACK、NAK 以外所有类型的消息
		byte[] packTypes = CommPackage.COMMPACKTYPE;
		// Each queued send message has its packet type as msg.what, so removing by type clears
		// every pending request of that type.
		for (byte packType : packTypes) {
			if (packType != 65
					&& packType != 78) {
				if (mSendHandler != null)
					mSendHandler.removeMessages(packType);
			}
		}
		// A REQ_EXIT notice ends any wait for a reply in progress; when no send is waiting,
		// SendHandler clears it from the queue before its next packet.
		if (mHandoutNotifyQueue != null) {
			// 通知正在等待应答的发送线程结束当前包的发送
			mHandoutNotifyQueue.increase(new HandoutNotify(
					HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID,
					HandoutNotify.PARAM_INVALID, null));

		}
	}

	/**
	 * 结束音频通信。 使用者在调用此接口之后，需要再次调用 {@link #Open}
	 * 打开控制器才可以正常发送数据包。
	 */
	public synchronized void Close() {
		// Calling this while closed is a no-op, which makes repeated Close calls harmless.
		if (!mHaveOpened) {
			return;
		}
		release();
		mHaveOpened = false;
	}

	/**
	 * 描述：发送参数信息。
	 * 
	 * @return <br>
	 *         - {@link #ERROR_SUCCESS} 成功 <br>
	 *         - {@link #ERROR_CTRL_UNOPEN} 未打开 <br>
	 *         - {@link #ERROR_CTRL_NODEVICEDETECTED} 未检测到设备 <br>
	 *         - {@link #ERROR_CTRL_UNKNOWE} 未知错误
	 */
	public synchronized int SendParameter() {
		//		0 固定为 0
		//		1 playBaudRate hignorderbyte
		//		2 playBaudRate loworderbyte
		//		3 recordBaudRate hignorderbyte
		//		4 recordBaudRate loworderbyte
		//		5 ouputVoltage hignorderbyte
		//		6 ouputVoltage loworderbyte
		//		7 固定为 1
		//		8 frameMaxLength hignorderbyte
		//		9 frameMaxLength loworderbyte
		//		10~ mobile model（整包不超过 64 字节，超出部分截断）
		byte[] model = Build.MODEL.getBytes();
		// Example: a 60-byte model gives len 70, more 6 and modelLen 54, so the packet is cut down
		// to exactly 64 bytes.
		int modelLen = model.length;
		int len = 10 + modelLen;
		if (len >64) {
			int more = len -64;
			int modelNewLen = modelLen-more;
			if (modelNewLen >=0)
			{
				modelLen = modelNewLen;
				len -= more;
			} 
			else
			{
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"SendParameter model len is negative!");
				return ERROR_CTRL_UNKNOWE;
			}
		}
		byte[] paramSettings = new byte[len];
		int pos = 0;
		// The 10-byte header is packed as laid out above, each 16-bit value high byte first.
		paramSettings[pos++] = 0;
		// Example: a play baud rate of 1200 (0x04B0) is stored as 0x04 then 0xB0; bits above 16
		// are dropped.
		paramSettings[pos++] = (byte) ((mSetting.getPlayBaudRate() >> 8) & 0xFF);
		paramSettings[pos++] = (byte) (mSetting.getPlayBaudRate() & 0xFF);
		paramSettings[pos++] = (byte) ((mSetting.getRecordBaudRate() >> 8) & 0xFF);
		paramSettings[pos++] = (byte) (mSetting.getRecordBaudRate() & 0xFF);
		paramSettings[pos++] = (byte) ((mSetting.getDeviceOuputVoltage() >> 8) & 0xFF);
		paramSettings[pos++] = (byte) (mSetting.getDeviceOuputVoltage() & 0xFF);
		paramSettings[pos++] = 1;
		paramSettings[pos++] = (byte) ((mSetting.getFrameMaxLength() >> 8) & 0xFF);
		paramSettings[pos++] = (byte) (mSetting.getFrameMaxLength() & 0xFF);
		// Only the first modelLen bytes of the model go in, which applies the cut worked out
		// above.
		System.arraycopy(model, 0, paramSettings, pos, modelLen);
		// Sent with SendNow, so any pending or in-progress send is abandoned first.
		return SendNow((byte) 80, paramSettings);
	}

	/**
	 * 描述：发送数据包。
	 * 
	 * @param sndData
	 *            - 数据内容
	 * @return <br>
	 *         - {@link #ERROR_SUCCESS} 成功（方法调用成功，实际发送结果上层应用可以通过
	 *         {@link ICommControllerListener#onSend(byte)} 的回调判断） <br>
	 *         - {@link #ERROR_CTRL_UNOPEN} 未打开 <br>
	 *         - {@link #ERROR_CTRL_NODEVICEDETECTED} 未检测到设备
	 */
	public synchronized int SendData(byte[] sndData) {
		// Any pending or in-progress send is dropped first; the outcome arrives later through
		// onSend or onError.
		return SendNow((byte) 68, sndData);
	}

	/**
	 * 描述：发送取消包。
	 * 
	 * @return <br>
	 *         - {@link #ERROR_SUCCESS} 成功 <br>
	 *         - {@link #ERROR_CTRL_UNOPEN} 未打开 <br>
	 *         - {@link #ERROR_CTRL_NODEVICEDETECTED} 未检测到设备
	 */
	public synchronized int SendCancel() {
		// A cancel packet has no payload; the peer's reply payload is handed to onCancel.
		return SendNow((byte) 67, null);
	}

	/**
	 * 描述：发送结束包。
	 * 
	 * @return <br>
	 *         - {@link #ERROR_SUCCESS} 成功 <br>
	 *         - {@link #ERROR_CTRL_UNOPEN} 未打开 <br>
	 *         - {@link #ERROR_CTRL_NODEVICEDETECTED} 未检测到设备
	 */
	public synchronized int SendShutDown() {
		// A shutdown packet has no payload; the peer's reply payload is handed to onShutdown.
		return SendNow((byte) 83, null);
	}

	/**
	 * 描述：设置子帧数据包发送失败时是否允许重发。
	 */
	public synchronized boolean EnableRetry(boolean bEnaRetry) {
		// Returns false while closed, and the retry setting is then not stored.
		if ((!mHaveOpened) || mSendHandler == null)
			return false;
		mSendHandler.enableRetry(bEnaRetry);
		return true;
	}

	/**
	 * 描述：获取控制器当前所处的状态。
	 * 
	 * @return CTRL_STATE 控制器当前状态 <br>
	 *         - STATE_CLOSE 已关闭 <br>
	 *         - STATE_IDLE 空闲 <br>
	 *         - STATE_SENDING 正在发送
	 */
	public synchronized CTRL_STATE GetCurrentState() {
		// Runs only while open, which is when mSendHandler has been set.
		if (!mHaveOpened) {
			return CTRL_STATE.STATE_CLOSE;
		}
		byte[] packTypes = CommPackage.COMMPACKTYPE;
		for (byte packType : packTypes) {
			if ((packType == 65)
					|| (packType == 78))
				continue;// skip
			// hasMessages sees only messages still queued, not the one handleMessage is running.
			if (mSendHandler.hasMessages(packType))
				return CTRL_STATE.STATE_SENDING;
		}
		return CTRL_STATE.STATE_IDLE;
	}

	/**
	 * 结束当前包的发送，并清空待发送的包（结束当前 {@link #Send(byte, byte[])} 的应答等待）。
	 */
	public synchronized void flushSending() {
		// Removes queued non-ACK/NAK requests and ends the current reply wait; it does nothing
		// while closed.
		flushForSend();
	}

	public synchronized boolean isDevicePresent() {
		Logger.shareInstance().writeLog(
				"I-CCommController.txt",
				"isDevicePresent");
		// Checked again on each Send call and before each frame is played, so a pull mid-send ends
		// the send without any callback.
		return checkDeviceExist();
	}

	/**
	 * synchronized send pack data to queue
	 * 
	 * @param packType
	 * @param data
	 * @return ERROR_SUCCESS，ERROR_CTRL_UNOPEN，ERROR_CTRL_NODEVICEDETECTED，ERROR_CTRL_ILLEGALARGUMENTS
	 */
	public synchronized int Send(byte packType, byte[] data) {
		// Checks run in order: open, device present, then packet type; the first one that fails
		// decides the returned code.
		if (!mHaveOpened) {
			return ERROR_CTRL_UNOPEN;
		}
		if (!checkDeviceExist()) {
			return ERROR_CTRL_NODEVICEDETECTED;
		}
		// A valid type must be listed in CommPackage.COMMPACKTYPE and must not be ACK (65) or NAK
		// (78), which only RecvThread sends.
		boolean validType = false;
		byte[] packTypes = CommPackage.COMMPACKTYPE;
		for (byte i : packTypes) {
			if (i == packType && i != 65
					&& i != 78) {
				validType = true;
				break;
			}
		}
		if (!validType) {
			return ERROR_CTRL_ILLEGALARGUMENTS;
		}
		byte[] moneyBytes = null;
		// The payload is cloned, so changes the caller makes after this returns do not reach the
		// frames; null stays null.
		if (data != null) {
			// 深拷贝
			moneyBytes = data.clone();
		}
		// The request is queued behind any earlier Send calls; SendHandler handles them one at a
		// time on the send thread.
		mSendHandler.obtainMessage(packType, (Object) moneyBytes)
				.sendToTarget();
		return ERROR_SUCCESS;

	}

	public synchronized int SendNow(byte packType, byte[] contents) {
		// The flush comes before the send, so the new packet does not wait behind older queued
		// requests.
		flushSending();
		return Send(packType, contents);
	}
}
