/*
 * Holds a bandwidth profile for a media session: a named level, an overall min/max range, start,
 * video and audio bit rates, a frame size, a CPU monitoring flag and a nested Answer with separate
 * min/max ranges for screen and video. Three static factories return fully populated low, medium
 * and high presets, which callers may then adjust through the setters. The object crosses Android
 * component boundaries as a Parcelable, so writeToParcel and the Parcel constructor must list the
 * same fields in the same order. Nested Answer, PCScreen and VideoEnabled objects are written and
 * rebuilt through their own CREATORs.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

public class Bandwidth extends AppObject implements Parcelable	{

    // Instance variables

    private Answer _answer;
    private int _audioBitRate;
    private boolean _cpuMonitoringEnabled;
    private int _height;
    private String _level;
    /**
     * _max and _min are the overall range, for example 300..1500 in the high preset; the setters
     * accept any values, and each preset keeps min below max.
     */
    private int _max;
    private int _min;
    private int _startBitRate;
    private int _videoBitRate;
    private int _width;

    /**
     * These five settings start at their initializers and writeToParcel does not write them, so a
     * Bandwidth rebuilt from a Parcel holds false, false, 15, 280 and 600 whatever the sender had
     * set.
     */
    private boolean _BWELossBasedControl = false;
    private boolean _BWOverride = false;
    private int _BWOverrideMaxLoss = 15;
    private int _BWOverrideMaxBWEstimate = 280;
    private int _BWOverrideForceMinBitrate = 600;

	// Public interface
	
	public Answer getAnswer()	{
		return _answer;
	}

	public void setAnswer(Answer answer)    {
		_answer = answer;
	}
	
	public int getAudioBitRate()	{
		return _audioBitRate;
	}

	public void setAudioBitRate(int audioBitRate)	{
		_audioBitRate = audioBitRate;
	}

	public boolean isCPUMonitoringEnabled()	{
		return _cpuMonitoringEnabled;
	}

	public void setCPUMonitoringEnabled(boolean cpuMonitoringEnabled)	{
		_cpuMonitoringEnabled = cpuMonitoringEnabled;
	}
	
	public int getHeight()	{
		return _height;
	}
	
	public void setHeight(int height)	{
		_height = height;
	}

	public String getLevel()	{
		return _level;
	}
	
	public void setLevel(String level)	{
		_level = level;
	}

	public int getMax()	{
		return _max;
	}
	
	public void setMax(int max)	{
		_max = max;
	}

	public int getMin()	{
		return _min;
	}
	
	public void setMin(int min)	{
		_min = min;
	}
	
	public int getStartBitRate()	{
		return _startBitRate;
	}
	
	public void setStartBitRate(int startBitRate)	{
		_startBitRate = startBitRate;
	}

	public int getVideoBitRate()	{
		return _videoBitRate;
	}
	
	public void setVideoBitRate(int videoBitRate)	{
		_videoBitRate = videoBitRate;
	}

	public int getWidth()	{
		return _width;
	}
	
	public void setWidth(int width)	{
		_width = width;
	}

    public boolean getBWELossBasedControl() 		{ return _BWELossBasedControl; 				}
    public void setBWELossBasedControl(boolean control) 	{ _BWELossBasedControl = control; 			}

    public boolean getBWOverride() 		{ return _BWOverride; 				}
    public void setBWOverride(boolean bwo) 	{ _BWOverride = bwo; 			}

    public int getBWOverrideMaxLoss() 		{ return _BWOverrideMaxLoss; 				}
    public void setBWOverrideMaxLoss(int val) 	{ _BWOverrideMaxLoss = val; 			}
    
    public int getBWOverrideMaxBWEstimate() 		{ return _BWOverrideMaxBWEstimate; 				}
    public void setBWOverrideMaxBWEstimate(int val) 	{ _BWOverrideMaxBWEstimate = val; 			}
    
    public int getBWOverrideForceMinBitrate() 		{ return _BWOverrideForceMinBitrate; 				}
    public void setBWOverrideForceMinBitrate(int val) 	{ _BWOverrideForceMinBitrate = val; 			}
	
	/**
	 * Builds the high preset: overall range 300..1500, start and video bit rate 800, audio 60,
	 * frame 1280x720, screen range 20..300 and video range 20..100. Each call creates new objects,
	 * so changing one returned profile never affects another.
	 */
	public static Bandwidth newHighBandwidth()	{
		Bandwidth answer = new Bandwidth();
		answer.setLevel("high");
		answer.setMin(300);
		answer.setMax(1500);		
		Answer.PCScreen screen = new Answer.PCScreen();
		screen.setMin(20);
		screen.setMax(300);
		Answer.VideoEnabled videoEnabled = new Answer.VideoEnabled();
		videoEnabled.setMin(20);
		videoEnabled.setMax(100);
		Answer answerTwo = new Answer();
		answerTwo.setPCScreen(screen);
		answerTwo.setVideoEnabled(videoEnabled);
		// The nested Answer is attached here; a Bandwidth from the plain constructor has a null
		// Answer, which writeToParcel passes to the optional-object writer.
		answer.setAnswer(answerTwo);						
		answer.setStartBitRate(800);
		answer.setVideoBitRate(800);
		answer.setAudioBitRate(60);
		answer.setWidth(1280);
		answer.setHeight(720);
		answer.setCPUMonitoringEnabled(false);
		return answer;		
	}


	/**
	 * Builds the low preset: overall range 20..40, start and video bit rate 30, audio 16, frame
	 * 320x240, and screen and video ranges both 20..40, so the nested ranges equal the overall
	 * one.
	 */
	public static Bandwidth newLowBandwidth()	{
		Bandwidth answer = new Bandwidth();
		answer.setLevel("low");
		answer.setMin(20);
		answer.setMax(40);		
		Answer.PCScreen screen = new Answer.PCScreen();
		screen.setMin(20);
		screen.setMax(40);
		Answer.VideoEnabled videoEnabled = new Answer.VideoEnabled();
		videoEnabled.setMin(20);
		videoEnabled.setMax(40);
		Answer answerTwo = new Answer();
		answerTwo.setPCScreen(screen);
		answerTwo.setVideoEnabled(videoEnabled);
		answer.setAnswer(answerTwo);						
		answer.setStartBitRate(30);
		answer.setVideoBitRate(30);
		answer.setAudioBitRate(16);
		answer.setWidth(320);
		answer.setHeight(240);
		answer.setCPUMonitoringEnabled(false);
		return answer;		
	}


	/**
	 * Builds the medium preset: overall range 120..600, start and video bit rate 300, audio 60,
	 * frame 640x480, screen range 20..200 and video range 20..100. All three presets use 20 as the
	 * screen and video minimum and differ only in the maxima.
	 */
	public static Bandwidth newMediumBandwidth()	{
		Bandwidth answer = new Bandwidth();
		answer.setLevel("medium");
		answer.setMin(120);
		answer.setMax(600);		
		Answer.PCScreen screen = new Answer.PCScreen();
		screen.setMin(20);
		screen.setMax(200);
		Answer.VideoEnabled videoEnabled = new Answer.VideoEnabled();
		videoEnabled.setMin(20);
		videoEnabled.setMax(100);
		Answer answerTwo = new Answer();
		answerTwo.setPCScreen(screen);
		answerTwo.setVideoEnabled(videoEnabled);
		answer.setAnswer(answerTwo);						
		answer.setStartBitRate(300);
		answer.setVideoBitRate(300);
		answer.setAudioBitRate(60);
		answer.setWidth(640);
		answer.setHeight(480);
		answer.setCPUMonitoringEnabled(false);
		return answer;		
	}
	
	/**
	 * Leaves every profile field at its Java default (0, false or null), apart from the BW*
	 * initializers; use a factory to get a populated profile.
	 */
	public Bandwidth()	{
		super(false);
	}
	
	// Parcelable interface

	public static final Parcelable.Creator<Bandwidth> CREATOR 
	= new Parcelable.Creator<Bandwidth>() {
		
		// Rebuilds an instance through the Parcel constructor, which must read exactly what
		// writeToParcel wrote.
		public Bandwidth createFromParcel(Parcel input) {
    		return new Bandwidth(input);
    	}
    	
    	public Bandwidth[] newArray(int size) {
    		return new Bandwidth[size];
    	}    	
	};
	
	/**
	 * No special objects such as file descriptors are written, so the content flags are zero.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order: Answer (optional, may be null), audio bit rate, CPU flag, height, level
	 * (optional), max, min, start, video, width. A new field must go in at the same position here
	 * and in the Parcel constructor, or every later read shifts onto the wrong value.
	 */
	public void writeToParcel(Parcel output, int flags) {
		Utilities.writeOptionalTypedObjectToParcel(output, getAnswer(), 0);		
		output.writeInt(getAudioBitRate());		
		Utilities.writeBooleanToParcel(output, isCPUMonitoringEnabled());
		output.writeInt(getHeight());		
		Utilities.writeOptionalStringToParcel(output, getLevel());
		output.writeInt(getMax());
		output.writeInt(getMin());		
		output.writeInt(getStartBitRate());		
		output.writeInt(getVideoBitRate());		
		output.writeInt(getWidth());
	}

	/**
	 * Mirrors writeToParcel field by field, using the matching optional readers for the Answer and
	 * the level.
	 */
	public Bandwidth(Parcel input)	{
		super(false);
		_answer = Utilities.readOptionalTypedObjectFromParcel(input, 
				Answer.CREATOR);
		_audioBitRate = input.readInt();
		_cpuMonitoringEnabled = Utilities.readBooleanFromParcel(input);
		_height = input.readInt();
		_level = Utilities.readOptionalStringFromParcel(input);
		_max = input.readInt();
		_min = input.readInt();
		_startBitRate = input.readInt();
		_videoBitRate = input.readInt();
		_width = input.readInt();
	}
	
	/**
	 * Groups the screen range and the video range that a Bandwidth profile carries beside its
	 * overall min and max. Either part may be null: both are written as optional typed objects,
	 * screen first and then video, and read back in that order.
	 */
	public static class Answer extends AppObject implements Parcelable	{
	
		// Instance variables
		
	    private PCScreen _pcScreen;
	    private VideoEnabled _videoEnabled;

		// Public interface
		
		public PCScreen getPCScreen()	{
			return _pcScreen;
		}
		
		public void setPCScreen(PCScreen PCScreen)	{
			_pcScreen = PCScreen;
		}
		
		public VideoEnabled getVideoEnabled()	{
			return _videoEnabled;
		}
		
		public void setVideoEnabled(VideoEnabled videoEnabled)	{
			_videoEnabled = videoEnabled;
		}
		
		// Parcelable interface
	
		public static final Parcelable.Creator<Answer> CREATOR 
		= new Parcelable.Creator<Answer>() {
			
			public Answer createFromParcel(Parcel input) {
	    		return new Answer(input);
	    	}
	    	
	    	public Answer[] newArray(int size) {
	    		return new Answer[size];
	    	}    	
		};
		
		public int describeContents() {
			return 0;
		}
	
		public void writeToParcel(Parcel output, int flags) {
			Utilities.writeOptionalTypedObjectToParcel(output, getPCScreen(), 
					0);		
			Utilities.writeOptionalTypedObjectToParcel(output, getVideoEnabled(),
					0);		
		}
	
		// "Constructors"
		
		public Answer()	{
			super(false);
		}
		
		public Answer(Parcel input)	{
			super(false);
			_pcScreen = Utilities.readOptionalTypedObjectFromParcel(input, 
					PCScreen.CREATOR);
			_videoEnabled = Utilities.readOptionalTypedObjectFromParcel(
					input, VideoEnabled.CREATOR);
		}
		
		/**
		 * A min/max pair for screen content. writeToParcel writes max before min and the Parcel
		 * constructor reads them in the same order; swapping only one side would invert the range.
		 */
		public static class PCScreen extends AppObject implements Parcelable	{

			// Instance variables
			
		    private int _max;
		    private int _min;
	
			// Public interface
			
			public int getMax()	{
				return _max;
			}
			
			public void setMax(int max)	{
				_max = max;
			}
			
			public int getMin()	{
				return _min;
			}
			
			public void setMin(int min)	{
				_min = min;
			}
			
			// Parcelable interface
		
			public static final Parcelable.Creator<PCScreen> CREATOR 
			= new Parcelable.Creator<PCScreen>() {
				
				public PCScreen createFromParcel(Parcel input) {
		    		return new PCScreen(input);
		    	}
		    	
		    	public PCScreen[] newArray(int size) {
		    		return new PCScreen[size];
		    	}    	
			};
			
			public int describeContents() {
				return 0;
			}
		
			public void writeToParcel(Parcel output, int flags) {				
				output.writeInt(getMax());		
				output.writeInt(getMin());		
			}
		
			// "Constructors"
			
			public PCScreen()	{
				super(false);
			}
			
			public PCScreen(Parcel input)	{
				super(false);
				_max = input.readInt();
				_min = input.readInt();
			}
			
		}
		
		/**
		 * Uses the same max-then-min parcel layout as PCScreen, but as a separate type, so its own
		 * CREATOR rebuilds a VideoEnabled.
		 */
		public static class VideoEnabled extends AppObject implements Parcelable	{

			// Instance variables
			
		    private int _max;
		    private int _min;
	
			// Public interface
			
			public int getMax()	{
				return _max;
			}
			
			public void setMax(int max)	{
				_max = max;
			}
			
			public int getMin()	{
				return _min;
			}
			
			public void setMin(int min)	{
				_min = min;
			}
			
			// Parcelable interface
		
			public static final Parcelable.Creator<VideoEnabled> CREATOR 
			= new Parcelable.Creator<VideoEnabled>() {
				
				public VideoEnabled createFromParcel(Parcel input) {
		    		return new VideoEnabled(input);
		    	}
		    	
		    	public VideoEnabled[] newArray(int size) {
		    		return new VideoEnabled[size];
		    	}    	
			};
			
			public int describeContents() {
				return 0;
			}
		
			public void writeToParcel(Parcel output, int flags) {				
				output.writeInt(getMax());		
				output.writeInt(getMin());		
			}
		
			// "Constructors"
			
			public VideoEnabled()	{
				super(false);
			}
			
			public VideoEnabled(Parcel input)	{
				super(false);
				_max = input.readInt();
				_min = input.readInt();
			}
			
		}
		
	}
	
}
