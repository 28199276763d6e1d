/*
 * Drives the app's single main screen: a patient form whose numeric and date fields open dialogs
 * and whose text fields write into a PatientInfoManager, plus five screens that cycle with
 * animated transitions. onCreate runs init to find views, build the managers and attach every
 * listener. It then posts a runnable that, once the layout has been measured, sizes dividers and
 * margins, builds the divider slide animations, starts the visible animation and marks the
 * activity initialized. Flings on the activity, double taps on animation views and touches on the
 * title call transition methods that share mCurrentScreen and the mIsTransitioning lock; a
 * non-forced transition takes the lock and releases it by a delayed post after the transition
 * length. The custom menu creates, saves or loads patients, loading through a search popup;
 * onPause stops animation and saves the current patient, and onResume reloads it and restores the
 * AFI quadrant rows.
 */
package com.cyvalio.abacusob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvalio.abacusob.animations.AnimationListenerAdapter;
import com.cyvalio.abacusob.animations.MultiDirectionalViewAnimator;
import com.cyvalio.abacusob.animations.TouchAnimationView;
import com.cyvalio.abacusob.animations.TransitionalView;
import com.cyvalio.abacusob.dialog.FloatDialog;
import com.cyvalio.abacusob.dialog.IntegerDialog;
import com.cyvalio.abacusob.dialog.TextWatcherAdapter;
import com.cyvalio.abacusob.dialog.TitledDatePickerDialog;
import com.cyvalio.abacusob.menu.CustomMenu;
import com.cyvalio.abacusob.menu.CustomMenuItem;
import com.cyvalio.abacusob.patient.DeleteStatus;
import com.cyvalio.abacusob.patient.Field;
import com.cyvalio.abacusob.patient.FieldType;
import com.cyvalio.abacusob.patient.PatientInfoManager;
import com.cyvalio.abacusob.patient.SaveStatus;
import com.cyvalio.abacusob.preferences.Preferences;
import com.cyvalio.abacusob.search.PatientSearchView;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Most fields are set once in init or findRequiredViews and then read by many methods;
 * mCurrentScreen, mIsTransitioning, mDisplayingName and mCurrentDialog are the mutable state that
 * the handlers share.
 */
public class AbacusOB extends Activity
{
	////////////////////////////////////////
	// Constants                          // 
	////////////////////////////////////////
	public final static int UNKNOWN = -123;
	
	/**
	 * One minute in milliseconds, the delay after which mDateUpdater reposts itself to refresh the
	 * accessed date.
	 */
	public final static int MS_MINUTE = 60 * 1000;
	
	// Duration for animations
	public final static int TRANSITION_LENGTH = 750;

	// Length for toast messages
	public final static int TOAST_LENGTH = 2000;
	
	// Fraction of the screen width used as left padding.
	public static final float LEFT_MARGIN_PERCENTAGE = 0.11f;

	
	// Screen codes
	//    Transitions change the screen.  The screen codes can used to easily discern the current screen.
	//
	
	/* Screens
	 *    These form a circle: flinging up goes GENERAL -> EMBRYO -> FETUS -> SMALL_AFI -> FULL_AFI -> GENERAL,
	 *    and flinging down goes the opposite way.
	 */
	public final static char SCREEN_GENERAL = 0;
	/**
	 * The switch statements in ScreenGestureListener and TitleListener match these codes, so each
	 * must stay distinct; SCREEN_GENERAL is 0 and the rest follow the fling-up order.
	 */
	public final static char SCREEN_EMBRYO = 1;
	public final static char SCREEN_FETUS = 2;
	public final static char SCREEN_SMALL_AFI = 3;
	public final static char SCREEN_FULL_AFI = 4;
	
	// Base menu ids
	private final static int MENU_SAVE_ID = Menu.FIRST + 0;
	/**
	 * Offsets from Menu.FIRST that MenuListener matches against CustomMenuItem ids; the switch
	 * picks by value, so they must stay distinct.
	 */
	private final static int MENU_LOAD_ID = Menu.FIRST + 1;
	private final static int MENU_NEW_ID = Menu.FIRST + 2;

	// Custom menu layout
	private static final int MENU_ITEMS_PER_ROW_LANDSCAPE = 6;
	/**
	 * Portrait rows hold half as many menu items as landscape rows; both counts are passed to
	 * CustomMenu in initializeMenu.
	 */
	private static final int MENU_ITEMS_PER_ROW_PORTRAIT = 3;
	
	////////////////////////////////////////
	// Instance variables                 //
	////////////////////////////////////////
	
	// Current screen
	private char mCurrentScreen;
	
	// A lock to prevent transition to another state during a transitional animation.
	private boolean mIsTransitioning;
	
	// Becomes true when onCreate has completed.
	private boolean mInitialized;
	
	// True if the names view is showing underneath the copyright.
	private boolean mDisplayingName;
	
	// Custom menu
	CustomMenu mMenu;
	
	// Handles touch event for the title (to transition back to general screen).
	private GestureDetector mTitleGestureHandler;
	
	// Handles all other touch events
	private GestureDetector mGestureDetector;
	
	// Animations
	private TouchAnimationView mFetusAnimationView;
	private TouchAnimationView mEmbryoAnimationView;
	private TouchAnimationView mAfiSmallAnimationView;
	private TouchAnimationView mAfiFullAnimationView;
	
	// Buffer for all patient information
	PatientInfoManager mPatientInfo;
	
	// User preferences manager
	Preferences mPreferences;
	
	// Sound
	MediaPlayer mAudioPlayer;
	
	// Patient search popup
	private PatientSearchView mSearchView;
	
	// Layout views.  Remembered to facilitate dynamic resizing.
	private RootLayout mRoot;
	/**
	 * Each of these is found once in findRequiredViews. The transition methods move or fade the
	 * divider, frame and table views, and finalizeLayout and setupDividerAnimations read their
	 * measured sizes.
	 */
	private TransitionalView mCopyright;
	private TransitionalView mBiometryDisplay;
	private TransitionalView mLowerLayout;
	private MultiDirectionalViewAnimator mFlipper;
	private TransitionalView mMidLayout;
	private TransitionalView mUpperLowerDivider;
	private TransitionalView mLowerLowerDivider;
	private TransitionalView mDatesWeightsTable;
	private TransitionalView mAfiTitle;
	private TransitionalView mAfiInfoTable;
	private TransitionalView mNameLayout;
	private View mTitle;
	private View mTopSubFrame;
	private View mBottomLinearLayout;

	
	/**
	 * Field of the dialog most recently opened. The click handler in bindFieldToDialog sets it
	 * before showDialog, and mDateSetListener reads it later; every date dialog shares that one
	 * listener, so this is how it knows which field to update.
	 */
	Field mCurrentDialog;
	
	// Sets the date accessed once a minute, until the activity is destroyed.
	private Runnable mDateUpdater;
	
	////////////////////////////////////////
	// Listeners                          //
	////////////////////////////////////////
	
	// When a user sets a date in a date picker for a date field.
	private DatePickerDialog.OnDateSetListener mDateSetListener =  
		new DatePickerDialog.OnDateSetListener() 
		{                        
			// DatePicker months are zero-based like GregorianCalendar's, so monthOfYear passes
			// straight through; the resulting time is midnight of that day in the default time
			// zone.
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{  
				// Store the chosen date in the field being edited.
				GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
				mPatientInfo.editDateField(mCurrentDialog, date.getTime());
			}
		};
	
		/**
		 * True only after the post-layout runnable in onCreate has run. On first launch onResume
		 * comes before that runnable, so this guard leaves starting the animation to the runnable.
		 */
		public boolean getInitialized()
		{
			return mInitialized;
		}

		public char getCurrentScreen()
		{
			return mCurrentScreen;
		}

		/**
		 * True while a non-forced transition holds the lock taken by lockTransitioning; the
		 * delayed releaseTransitioning post clears it.
		 */
		public boolean isTransitionLocked()
		{
			return mIsTransitioning;
		}

		public boolean isDisplayingName()
		{
			return mDisplayingName;
		}

		
		////////////////////////////////////////
		// Class method definitions           //
		////////////////////////////////////////
		
		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			
			// init must run before the posted layout work, because it fills the view fields and
			// managers that work uses.
			init();
			
			// Do this after the layout has been created to get information about it.
			mRoot.post(new Runnable()
			{
				public void run()
				{
					// Runs after the first layout pass, so widths, heights and tops are measured;
					// finalizeLayout fixes divider heights and margins before
					// setupDividerAnimations reads the divider positions.
					finalizeLayout();
					
					setupDividerAnimations();
					
					startAppropriateAnimation();
					
					// Set last, so that later onResume calls restart animation only once sizes and
					// divider animations exist.
					makeInitialized();
				}
			});
		}
		
		@Override
		public void onPause()
		{
			// Animation stops before saving so nothing keeps drawing while the activity is hidden;
			// the patient is saved on every pause, not only on exit.
			super.onPause();
			
			// Pause any animation that might be in progress
			stopAllAnimations();
			
			// Save current patient information
			mPatientInfo.saveCurrentPatient();
		}
		
		/** Called when the activity is resumed/unpaused. */
		@Override
		public void onResume()
		{
			// Loading here pairs with the save in onPause, so the patient in progress comes back
			// after the activity has been paused.
			super.onResume();
			
			// Draw any current animation
			if(getInitialized())
			{
				startAppropriateAnimation();
			}
			
			// Load current patient information
			mPatientInfo.loadCurrentPatient();
			
			// Show the AFI quadrants that the loaded values call for.
			resetAFI();
		}
		
		@Override
		public void onDestroy()
		{
			// mDateUpdater reposts itself every minute on mRoot's queue; removing it here ends
			// that loop, which would otherwise keep running after the activity is gone.
			super.onDestroy();
			
			// Stop the date accessed updates.
			mRoot.removeCallbacks(mDateUpdater);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Touches that no child view consumes arrive here. ScreenGestureListener returns true
			// from onDown, so the detector keeps the rest of the gesture and can report a fling.
			if (mGestureDetector.onTouchEvent(event))
				return true;
			else
				return false;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// The menu key toggles the custom menu, and back closes the search popup when it is
			// open. Every other key, including back with no popup showing, goes to the default
			// handling.
			boolean returnValue;
			if (keyCode == KeyEvent.KEYCODE_MENU) 
			{
				if (mMenu.isShowing())
				{
					mMenu.hide();
				}
				else
				{
					// Hide the soft keyboard since you can see the menu anyway.
					final InputMethodManager inputManager = (InputMethodManager)
					this.getSystemService(Context.INPUT_METHOD_SERVICE); 
					// Uses the root's window token so the keyboard is hidden whichever field has
					// focus.
					inputManager.hideSoftInputFromWindow(mRoot.getWindowToken(), 0); 
					
					mMenu.show(mRoot);
				}
				returnValue = true;
			}
			// If the search window is showing and we press back, close the search window.
			else if (keyCode == KeyEvent.KEYCODE_BACK && mSearchView != null && mSearchView.isShowing())
			{
				mSearchView.dismiss();
				returnValue = true;
			}
			else
			{
				returnValue = super.onKeyDown(keyCode, event);
			}
			return returnValue;
		}
		
		public void playSound(int resourceId)
		{
			// Each call creates a new player and overwrites mAudioPlayer; the completion listener
			// releases each player once its clip ends, so players are never reused.
			mAudioPlayer = MediaPlayer.create(this, resourceId);
			mAudioPlayer.setLooping(false);
			mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});
		}
		
		private void makeInitialized()
		{
			mInitialized = true;
		}
		
		private void setCurrentScreen(char currentScreen)
		{
			this.mCurrentScreen = currentScreen;
		}

		/**
		 * Test-and-set on the UI thread that takes the lock and returns true only when it was
		 * free. Example: with the lock free, ret is false, the lock is set and the method returns
		 * true; with it held, ret is true, the lock stays held, the method returns false and the
		 * caller skips the transition.
		 */
		private boolean lockTransitioning()
		{
			boolean ret = mIsTransitioning;
			mIsTransitioning = true;
			return !ret;
		}
		
		private void releaseTransitioning()
		{
			mIsTransitioning = false;
		}

		/**
		 * Order matters: views must be found before any listener refers to them, and mPatientInfo
		 * must exist before startDateUpdates, whose runnable edits a field at once. It must also
		 * exist before initAnimationViews, which registers edit listeners on it.
		 */
		private void init()
		{
			findRequiredViews();
			
			setCurrentScreen(SCREEN_GENERAL);

			releaseTransitioning();
			mDisplayingName = false;
			
			mPreferences = new Preferences(this, new PreferenceChangedListener());
			
			mPatientInfo = new PatientInfoManager(this);
			
			startDateUpdates();
			
			// Setup the gesture detector.
			mGestureDetector = new GestureDetector(new ScreenGestureListener());
			
			initAnimationViews();
			
			initTitleGestureListener();

			initTextListeners();
			
			bindFieldsToDialogs();
			
			initializeMenu();
		}
		
		/**
		 * Both steps need measured sizes, so this is only called from the runnable posted in
		 * onCreate.
		 */
		private void finalizeLayout()
		{
			setupLowerDivider();
			
			scaleLeftMargins();
		}
		
		private void setupLowerDivider()
		{
			// Pins both dividers' layout heights to the lower divider's measured height, so the
			// two divider views match as one replaces the other during transitions.
			mLowerLowerDivider.getLayoutParams().height = mLowerLowerDivider.getHeight();
			mUpperLowerDivider.getLayoutParams().height = mLowerLowerDivider.getHeight();
		}
		
		private void scaleLeftMargins()
		{
			// Left padding is 11% of the root width, truncated: a 480-pixel-wide root gives 52
			// pixels (from 52.8). The title and top sub-frame take their top, right and bottom
			// padding from mBiometryDisplay, while the flipper and bottom layout keep their own.
			int screenWidth = mRoot.getWidth();
			mFlipper.setPadding((int) (screenWidth * LEFT_MARGIN_PERCENTAGE), mFlipper.getPaddingTop(), mFlipper.getPaddingRight(), mFlipper.getPaddingBottom());
			mTitle.setPadding((int) (screenWidth * LEFT_MARGIN_PERCENTAGE), mBiometryDisplay.getPaddingTop(), mBiometryDisplay.getPaddingRight(), mBiometryDisplay.getPaddingBottom());
			mTopSubFrame.setPadding((int) (screenWidth * LEFT_MARGIN_PERCENTAGE), mBiometryDisplay.getPaddingTop(), mBiometryDisplay.getPaddingRight(), mBiometryDisplay.getPaddingBottom());
			mBottomLinearLayout.setPadding((int) (screenWidth * LEFT_MARGIN_PERCENTAGE), mBottomLinearLayout.getPaddingTop(), mBottomLinearLayout.getPaddingRight(), mBottomLinearLayout.getPaddingBottom());
		}
		
		private void findRequiredViews()
		{
			// Each cast must match the view type declared in the layout, or the lookup throws
			// ClassCastException.
			mRoot = (RootLayout) findViewById(R.id.root);
			mTitle = findViewById(R.id.title);
			mTopSubFrame = findViewById(R.id.topSubFrame);
			mBiometryDisplay = (TransitionalView) findViewById(R.id.biometryDisplay);
			mAfiTitle = (TransitionalView) findViewById(R.id.afiTitle);
			mFetusAnimationView = (TouchAnimationView) findViewById(R.id.fetusAnimation);
			mAfiSmallAnimationView = (TouchAnimationView) findViewById(R.id.afiSmallAnimation);
			mAfiFullAnimationView = (TouchAnimationView) findViewById(R.id.afiFullAnimation);
			mEmbryoAnimationView = (TouchAnimationView) findViewById(R.id.embryoAnimation);
			mFlipper = (MultiDirectionalViewAnimator) findViewById(R.id.flipper);
			mUpperLowerDivider = (TransitionalView) findViewById(R.id.upperLowerDivider);
			mLowerLowerDivider = (TransitionalView) findViewById(R.id.lowerLowerDivider);
			mBottomLinearLayout = findViewById(R.id.bottomLinearLayout);
			mDatesWeightsTable = (TransitionalView) findViewById(R.id.datesWeightsTable);
			mAfiInfoTable = (TransitionalView) findViewById(R.id.afiInfoTable);
			mMidLayout = (TransitionalView) findViewById(R.id.midFrame);
			mLowerLayout = (TransitionalView) findViewById(R.id.bottomFrame);
			mCopyright = (TransitionalView) findViewById(R.id.copyright);
			mNameLayout = (TransitionalView) findViewById(R.id.nameLayout);
		}
		
		private void initAnimationViews()
		{
			// Each animation view gets its own listener instance; the listener does nothing but
			// log delays.
			mFetusAnimationView.setAnimationListener(new AnimationEventListener());
			mEmbryoAnimationView.setAnimationListener(new AnimationEventListener());
			mAfiSmallAnimationView.setAnimationListener(new AnimationEventListener());
			mAfiFullAnimationView.setAnimationListener(new AnimationEventListener());
			
			// The fetus view is shown on both the general and fetus screens, so a double tap moves
			// forward from whichever of those is current: general goes to embryo, and fetus goes
			// to small AFI.
			mFetusAnimationView.setGestureListener(new SimpleOnGestureListenerAdapter()
			{
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					if (getCurrentScreen() == SCREEN_GENERAL)
					{
						transitionGeneralEmbryo();
					}
					else
					{
						transitionFetusSmallAfi();
					}
					return true;
				}
				
				@Override
				public boolean onDown(MotionEvent e)
				{
					// Consume everything.
					return true;
				}
			});
			
			// The embryo view is only left visible on the embryo screen, so its double tap always
			// moves on to the fetus screen.
			mEmbryoAnimationView.setGestureListener(new SimpleOnGestureListenerAdapter()
			{
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					transitionEmbryoFetus();
					return true;
				}
				
				@Override
				public boolean onDown(MotionEvent e)
				{
					// Consume everything.
					return true;
				}
			});
			
			// The small AFI view stays visible on the full AFI screen, because moving there never
			// transitions it off. A double tap on the small AFI screen goes to full AFI, and on
			// the full AFI screen it goes back to general.
			mAfiSmallAnimationView.setGestureListener(new SimpleOnGestureListenerAdapter()
			{
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					if (getCurrentScreen() == SCREEN_SMALL_AFI)
					{
						transitionSmallAfiLargeAfi();
					}
					else
					{
						transitionLargeAfiGeneral();
					}
					return true;
				}
				
				@Override
				public boolean onDown(MotionEvent e)
				{
					// Consume everything.
					return true;
				}
			});
			
			// Editing a quadrant reveals the next quadrant's row, and the visibility check keeps a
			// row that is already shown from replaying its transition. Quadrant 4 has no listener
			// because no row follows it, and resetAFI restores the same rows after a load.
			mPatientInfo.setOnEditListener(Field.AFI_QUADRANT1, new Runnable()
			{
				@Override
				public void run()
				{
					TransitionalView nextQuadrant = (TransitionalView) findViewById(R.id.afiQuadrant2Container);
					if (nextQuadrant.getVisibility() != View.VISIBLE)
					{
						nextQuadrant.startTransitionOn(TRANSITION_LENGTH);
					}
				}
			});
			
			mPatientInfo.setOnEditListener(Field.AFI_QUADRANT2, new Runnable()
			{
				@Override
				public void run()
				{
					TransitionalView nextQuadrant = (TransitionalView) findViewById(R.id.afiQuadrant3Container);
					if (nextQuadrant.getVisibility() != View.VISIBLE)
					{
						nextQuadrant.startTransitionOn(TRANSITION_LENGTH);
					}
				}
			});
			
			mPatientInfo.setOnEditListener(Field.AFI_QUADRANT3, new Runnable()
			{
				@Override
				public void run()
				{
					TransitionalView nextQuadrant = (TransitionalView) findViewById(R.id.afiQuadrant4Container);
					if (nextQuadrant.getVisibility() != View.VISIBLE)
					{
						nextQuadrant.startTransitionOn(TRANSITION_LENGTH);
					}
				}
			});
		}
		
		/**
		 * Sets up handling of touch events on the title bar.
		 */
		private void initTitleGestureListener()
		{
			// Create a gesture detector to handle the title touches and transitions
			mTitleGestureHandler = new GestureDetector(this, new TitleListener());
			// The title's touches go only to the title detector, whose TitleListener jumps back to
			// the general screen on touch-down.
			mTitle.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return mTitleGestureHandler.onTouchEvent(event);
				}
			});
		}
		
		/**
		 * This method starts the runnable that updates the date accessed field once a minute.
		 */
		private void startDateUpdates()
		{
			// The runnable which updates the date accessed string once a minute.
			mDateUpdater = new Runnable()
			{
				// Writes the current time into DATE_ACCESSED, then schedules itself again one
				// minute later on mRoot's queue. The first call happens inside init, so the field
				// is set before the screen first shows.
				@Override
				public void run()
				{
					mPatientInfo.editDateField(Field.DATE_ACCESSED, new Date());
					
					mRoot.postDelayed(this, MS_MINUTE);
				}
			};
			
			// Start it immediately
			mDateUpdater.run();
		}
		
		private void initTextListeners()
		{
			TextView lastNameView = (TextView) AbacusOB.this.findViewById(R.id.Last_Name_Value);
			lastNameView.addTextChangedListener(new TextWatcherAdapter()
			{
				public void afterTextChanged(Editable s)
				{
					// The limit is inclusive: with a limit of 20, 20 characters are stored, and a
					// 21st is ignored, which leaves the previously stored value in place.
					if (s.length() <= getResources().getInteger(R.integer.max_char_last))
					{
						if (!isDisplayingName())
						{
							// The flag makes the swap happen only once; newPatient clears it by
							// swapping back.
							transitionCopyrightPatientName(TRANSITION_LENGTH);
						}
							mPatientInfo.editStringField(Field.LAST_NAME, s.toString().toUpperCase());
					}
				}
			});

			TextView firstNameView = (TextView) AbacusOB.this.findViewById(R.id.First_Name_Value);
			firstNameView.addTextChangedListener(new TextWatcherAdapter()
			{
				public void afterTextChanged(Editable s)
				{
					if (s.length() <= getResources().getInteger(R.integer.max_char_first))
					{
						if (!isDisplayingName())
						{
							transitionCopyrightPatientName(TRANSITION_LENGTH);
						}
						
						mPatientInfo.editStringField(Field.FIRST_NAME, s.toString().toUpperCase());
					}
				}
			});

			TextView middleInitialView = (TextView) AbacusOB.this.findViewById(R.id.Middle_Initial_Value);
			middleInitialView.addTextChangedListener(new TextWatcherAdapter()
			{
				public void afterTextChanged(Editable s)
				{
					if (s.length() <= getResources().getInteger(R.integer.max_char_mid))
					{
						if (!isDisplayingName())
						{
							transitionCopyrightPatientName(TRANSITION_LENGTH);
						}
						mPatientInfo.editStringField(Field.MIDDLE_INITIAL, s.toString().toUpperCase());
					}
				}
			});

			TextView patientIdView = (TextView) AbacusOB.this.findViewById(R.id.Medical_Records_Number_Value);
			patientIdView.addTextChangedListener(new TextWatcherAdapter()
			{
				public void afterTextChanged(Editable s)
				{
					if (s.length() <= getResources().getInteger(R.integer.max_char_id))
					{
						// The patient ID is stored as typed: it is not upper-cased and does not
						// trigger the name swap.
						mPatientInfo.editStringField(Field.PATIENT_ID, s.toString());
					}
				}
			});
			
			TextView indicationView = (TextView) findViewById(R.id.Indication_Value);
			indicationView.addTextChangedListener(new TextWatcherAdapter()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					if (s.length() <= getResources().getInteger(R.integer.max_char_indication))
					{
						// The indication is upper-cased like the names but does not bring in the
						// name view.
						mPatientInfo.editStringField(Field.INDICATION, s.toString().toUpperCase());
					}
				}
			});
		}
		
		/**
		 * Each divider's y is its own top plus its frame's top. Example: upper 40 + 300 = 340 and
		 * lower 20 + 700 = 720 give a deltaY of 380. The upper divider slides down 380 as it
		 * leaves while the lower one slides in from 380 above, so one divider appears to travel
		 * down; the reverse pair makes it travel up. getTop is only meaningful after layout, hence
		 * the call from the posted runnable.
		 */
		private void setupDividerAnimations()
		{
			// Vertical distance between the upper and lower divider positions on screen.
			int upperY = mUpperLowerDivider.getTop() + mMidLayout.getTop();
			int lowerY = mLowerLowerDivider.getTop() + mLowerLayout.getTop();
			int deltaY = lowerY - upperY;
			
			// Init transitions
			mUpperLowerDivider.transitionOffAnimation(new TranslateAnimation(0, 0, 0, deltaY));
			mUpperLowerDivider.transitionOffAnimation().setDuration(TRANSITION_LENGTH);
			
			mLowerLowerDivider.transitionOnAnimation(new TranslateAnimation(0, 0, -deltaY, 0));
			mLowerLowerDivider.transitionOnAnimation().setDuration(TRANSITION_LENGTH);

			mLowerLowerDivider.transitionOffAnimation(new TranslateAnimation(0, 0, 0, -deltaY));
			mLowerLowerDivider.transitionOffAnimation().setDuration(TRANSITION_LENGTH);
			
			mUpperLowerDivider.transitionOnAnimation(new TranslateAnimation(0, 0, deltaY, 0));
			mUpperLowerDivider.transitionOnAnimation().setDuration(TRANSITION_LENGTH);
		}
		
		private void bindFieldsToDialogs()
		{
			// Every Popup constant gets a click handler, and its ordinal becomes the dialog id
			// that onCreateDialog maps back through Popup.values().
			for (final Popup popup : Popup.values()) bindFieldToDialog(popup);
		}
		
		private void bindFieldToDialog(final Popup popUpField)
		{
			View input = findViewById(popUpField.view);
			input.setClickable(true);
			input.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Set before showDialog, because the shared date listener reads it to know
					// which field to write; removeDialog drops the dialog cached under this id, so
					// showDialog calls onCreateDialog again.
					mCurrentDialog = popUpField.field;
					// Build the dialog afresh so that it opens on the current patient's value.
					removeDialog(popUpField.ordinal());
					showDialog(popUpField.ordinal());
				}
			});
		}
		
		
		// //////////////////////////////
		// Menu methods
		// //////////////////////////////
		
		/**
		 * Sets up the custom menu for this activity.
		 */
		private void initializeMenu()
		{
			// Initialize the menu
			mMenu = new CustomMenu(AbacusOB.this, new MenuListener(), getLayoutInflater());
			mMenu.setHideOnSelect(true);
			mMenu.setItemsPerLineInLandscapeOrientation(MENU_ITEMS_PER_ROW_LANDSCAPE);
			mMenu.setItemsPerLineInPortraitOrientation(MENU_ITEMS_PER_ROW_PORTRAIT);
			
			// The boolean resource decides whether save and load work. When it is false, both
			// items are disabled and show disabled icons, while New is enabled either way.
			boolean pro = getResources().getBoolean(R.bool.PRO_VERSION);
			// Add the menu options
			ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
			
			// New option
			CustomMenuItem newItem = new CustomMenuItem();
			newItem.setCaption("New");
			newItem.setImageResourceId(R.drawable.new_icon);
			newItem.setId(MENU_NEW_ID);
			menuItems.add(newItem);
			
			// Save option
			CustomMenuItem menuItem = new CustomMenuItem();
			menuItem.setCaption("Save");
			menuItem.setId(MENU_SAVE_ID);
			if (pro)
			{
				menuItem.setImageResourceId(R.drawable.save_icon);
			}
			else
			{
				menuItem.setEnabled(false);
				menuItem.setImageResourceId(R.drawable.save_icon_disabled);
			}
			menuItems.add(menuItem);
			
			// Load option
			menuItem = new CustomMenuItem();
			menuItem.setCaption("Load");
			menuItem.setImageResourceId(R.drawable.load_icon);
			menuItem.setId(MENU_LOAD_ID);
			if (pro)
			{
				menuItem.setImageResourceId(R.drawable.load_icon);
			}
			else
			{
				menuItem.setEnabled(false);
				menuItem.setImageResourceId(R.drawable.load_icon_disabled);
			}
			menuItems.add(menuItem);
			
			mMenu.setMenuItems(menuItems);
		}
		
		/**
		 * Null listeners become no-ops, so callers can pass null for Cancel; each confirming
		 * caller passes a listener that re-enters the same method with force set.
		 */
		private void showContinueDialog(String message, DialogInterface.OnClickListener positiveOnClick, DialogInterface.OnClickListener negativeOnClick)
		{
			// Default value
			if (positiveOnClick == null)
			{
				positiveOnClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Do nothing
					}
					
				};
			}
			// Default value
			if (negativeOnClick == null)
			{
				negativeOnClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Do nothing
					}
					
				};
			}
			new AlertDialog.Builder(this)
			.setTitle("Continue?")
			.setMessage(message)
			.setPositiveButton("Continue", positiveOnClick)
			.setNegativeButton("Cancel", negativeOnClick)
			.show();
		}
		
		private void makeToast(String message)
		{
			Toast.makeText(this, message, AbacusOB.TOAST_LENGTH).show();
		}
		
		/**
		 * Dispatches on the item id set in initializeMenu; an id that matches no case does
		 * nothing.
		 */
		private class MenuListener implements CustomMenu.OnMenuItemSelectedListener
		{
			@Override
			public void MenuItemSelectedEvent(CustomMenuItem selection)
			{
				switch (selection.getId())
				{
					case MENU_NEW_ID:
						newPatient(false);
						break;
					case MENU_SAVE_ID:
						commitPatient();
						break;
					case MENU_LOAD_ID:
						// The search popup is built on the first Load and reused after that, sized
						// from the root's width and height at that moment. Its four listeners
						// route dismiss, delete, load and query back into this activity.
						if (mSearchView == null)
						{
							mSearchView = new PatientSearchView(AbacusOB.this, mRoot.getWidth(), mRoot.getHeight(), new LoadDismissListener(), new LoadDeleteListener(), new LoadLoadListener(), new LoadQueryListener());
						}
						// Animation stops while the popup covers the screen; LoadDismissListener
						// and LoadLoadListener restart it.
						stopAllAnimations();
						mSearchView.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);  // x and y are offsets defined by the gravity passed.
						break;
				}
			}
			
		}
		
		/**
		 * Called when the new patient option in the menu is clicked.
		 * @param force If true, no continue dialog box is displayed if the data is not saved.
		 */
		private void newPatient(boolean force)
		{
			// With unsaved data and no force, only the confirm dialog is shown and the method
			// returns; Continue calls back with force set to true, which reaches the reset path.
			if (!mPatientInfo.isSaved() && !force)
			{
				showContinueDialog("All unsaved patient data will be lost. Do you wish to continue?", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						newPatient(true);
					}
				}, null);
			}
			else
			{
				mPatientInfo.newPatient();
				if (mDisplayingName)
				{
					transitionPatientNameCopyright(TRANSITION_LENGTH);
				}
				resetAFI();
			}
		}
		
		/**
		 * Called when the save patient option in the menu is clicked.
		 */
		private void commitPatient()
		{
			// Each save status gets its own toast, except that constraint errors and general
			// errors share one message.
			switch (mPatientInfo.commitPatient())
			{
				case SUCCESS:
					makeToast("Patient saved.");
					break;
				case INCOMPLETE_INFO:
					makeToast("Please ensure the patient's first name, last name, scan date, and patient ID are completed prior to saving.");
					break;
				case CONSTRAINT_ERROR:
				case ERROR:
					makeToast("Unable to save patient. Please try again.");
					break;
				case DB_FULL:
					makeToast("The patient database is full. Please remove a patient and try again.");
					break;
			}
		}
		
		/**
		 * Called when a patient in the patient search view is deleted.
		 */
		private void deletePatient(final int pid, final String name, boolean force)
		{
			// Delete is two-step like new and load: the first call only asks for confirmation, and
			// the Continue button calls again with force set to true.
			if (!force)
			{
				showContinueDialog("Are you sure you wish to delete " + name + "?", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deletePatient(pid, name, true);
					}
					
				}, null);
			}
			else
			{
				DeleteStatus status = mPatientInfo.deletePatient(pid);
				switch (status)
				{
					case SUCCESS:
						Log.d(getPackageName(), "Sucessfully deleted patient " + pid);
						// Requerying refreshes the popup's list so the deleted patient disappears;
						// the failure cases are only logged, with no toast.
						mSearchView.requeryPatients();
						break;
					case NOT_FOUND:
						Log.d(getPackageName(), "Patient " + pid + " was not found (deletion).");
						break;
					case ERROR:
						Log.d(getPackageName(), "An unknown error occurred while deleting patient " + pid);
						break;
				}
			}
		}
		
		/**
		 * Called when the load option is selected from the menu.
		 * @param force If true will prevent a popup asking the user to confirm loading to prevent loss of new information.
		 */
		private void loadPatient(final int pid, boolean force)
		{
			// Same confirm-then-force pattern as newPatient; the popup's Load handler dismisses
			// the search view whether or not the user then confirms.
			if (!mPatientInfo.isSaved() && !force)
			{
				showContinueDialog("All unsaved patient data will be lost. Do you wish to continue?", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						loadPatient(pid, true);
					}
				}, null);
			}
			else
			{
				boolean success = mPatientInfo.loadPatient(pid);
				if (success)
				{
					Log.d(getPackageName(), "Successfully loaded patient " + pid);
					// The loaded values may hold later AFI quadrants, so their rows are shown at
					// once.
					resetAFI();
				}
				else
				{
					Log.d(getPackageName(), "An error occurred while loading " + pid);
					makeToast("Unable to load the selected patient. Please try again.");
				}
			}
		}
		
		/**
		 * Only the first visible view in the order fetus, embryo, full AFI is stopped and has its
		 * buffer cleared; if none of those is visible, the small AFI view is stopped without a
		 * visibility check. Full AFI is checked before small AFI because the small AFI view is
		 * still visible on the full AFI screen.
		 */
		private void stopAllAnimations()
		{
			if (mFetusAnimationView.getVisibility() == View.VISIBLE)
			{
				mFetusAnimationView.stopAnimation();
				mFetusAnimationView.clearBuffer();
			}
			else if (mEmbryoAnimationView.getVisibility() == View.VISIBLE)
			{
				mEmbryoAnimationView.stopAnimation();
				mEmbryoAnimationView.clearBuffer();
			}
			else if (mAfiFullAnimationView.getVisibility() == View.VISIBLE)
			{
				mAfiFullAnimationView.stopAnimation();
				mAfiFullAnimationView.clearBuffer();
			}
			else
			{
				mAfiSmallAnimationView.stopAnimation();
				mAfiSmallAnimationView.clearBuffer();
			}
		}
		
		/**
		 * Uses the same order as stopAllAnimations, with each branch also gated on its preference:
		 * full AFI needs the large setting and the rest need the small one. If a visible view's
		 * setting is off, the search falls through; on full AFI with large off and small on, for
		 * example, the small AFI view starts. Each start first refreshes the buffer.
		 */
		private void startAppropriateAnimation()
		{
			// Keep the animations moving
			if (mFetusAnimationView.getVisibility() == View.VISIBLE && mPreferences.getPlaySmallAnimations())
			{
				mFetusAnimationView.refreshBuffer(true);
				mFetusAnimationView.startAnimation();
			}
			else if (mEmbryoAnimationView.getVisibility() == View.VISIBLE && mPreferences.getPlaySmallAnimations())
			{
				mEmbryoAnimationView.refreshBuffer(true);
				mEmbryoAnimationView.startAnimation();
			}
			else if (mAfiFullAnimationView.getVisibility() == View.VISIBLE && mPreferences.getPlayLargeAnimations())
			{
				mAfiFullAnimationView.refreshBuffer(true);
				mAfiFullAnimationView.startAnimation();
			}
			else if (mAfiSmallAnimationView.getVisibility() == View.VISIBLE && mPreferences.getPlaySmallAnimations())
			{
				mAfiSmallAnimationView.refreshBuffer(true);
				mAfiSmallAnimationView.startAnimation();
			}
		}
		
		private void resetAFI()
		{
			// The highest valid quadrant decides which rows appear, with duration 0 so they show
			// at once; the quadrant 1 row is never touched. Example: only quadrant 1 valid shows
			// row 2, quadrant 2 valid shows rows 2 and 3, and quadrant 3 or 4 valid shows rows 2
			// through 4.
			if (mPatientInfo.getFieldValid(Field.AFI_QUADRANT4))
			{
				((TransitionalView) findViewById(R.id.afiQuadrant4Container)).startTransitionOn(0);
				((TransitionalView) findViewById(R.id.afiQuadrant3Container)).startTransitionOn(0);
				((TransitionalView) findViewById(R.id.afiQuadrant2Container)).startTransitionOn(0);
			}
			else if (mPatientInfo.getFieldValid(Field.AFI_QUADRANT3))
			{
				((TransitionalView) findViewById(R.id.afiQuadrant4Container)).startTransitionOn(0);
				((TransitionalView) findViewById(R.id.afiQuadrant3Container)).startTransitionOn(0);
				((TransitionalView) findViewById(R.id.afiQuadrant2Container)).startTransitionOn(0);
			}
			else if (mPatientInfo.getFieldValid(Field.AFI_QUADRANT2))
			{
				((TransitionalView) findViewById(R.id.afiQuadrant3Container)).startTransitionOn(0);
				((TransitionalView) findViewById(R.id.afiQuadrant2Container)).startTransitionOn(0);
			}
			else if (mPatientInfo.getFieldValid(Field.AFI_QUADRANT1))
			{
				((TransitionalView) findViewById(R.id.afiQuadrant2Container)).startTransitionOn(0);
			}
		}
		
		/**
		 * Transitions the layout from the general to embryo screen and begins the animation.
		 */
		private void transitionGeneralEmbryo()
		{
			// Pick the start state (a TouchAnimationView state code) from the animation preference.
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionGeneralEmbryo(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else // smaller animation isn't being used.
			{
				transitionGeneralEmbryo(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Transitions the layout from the general to embryo screen and begins the embryo animation.
		 * @param animationState The state the embryo animation starts in.
		 * @param transitionDuration The length of the transition in milliseconds.
		 * @param force If true, then transitions will occur regardless of whether a transition is currently in progress.
		 */
		private void transitionGeneralEmbryo(int animationState, int transitionDuration, boolean force)
		{
			// force skips both taking the lock and the delayed release; composite transitions such
			// as transitionFetusGeneral use it for their steps while they hold the lock
			// themselves. The flipper moves to child 1 and the lower divider slides down as the
			// biometry display comes in.
			if (force || lockTransitioning())
			{
				mFlipper.scrollDown(1, transitionDuration);
				mBiometryDisplay.startTransitionOn(transitionDuration);
				transitionLowerDividerDown(transitionDuration);
				mFetusAnimationView.startTransitionOff(transitionDuration);
				mEmbryoAnimationView.startTransitionOn(transitionDuration, animationState);
				
				if (!force)
				{
					// Releases the lock once the transition length has passed, so flings made
					// during the animation are ignored.
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{							
							releaseTransitioning();
						}
					}, transitionDuration);
				}
				// The screen code changes at once, before the animation finishes.
				setCurrentScreen(SCREEN_EMBRYO);
			}
		}
		
		private void transitionEmbryoFetus()
		{
			// Pick the start state from the animation preference.
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionEmbryoFetus(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else // smaller animation isn't being used.
			{
				transitionEmbryoFetus(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		private void transitionEmbryoFetus(int animationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				// Moves to flipper child 2; the biometry display and divider stay as the embryo
				// screen left them.
				mFlipper.scrollDown(2, transitionDuration);
				mEmbryoAnimationView.startTransitionOff(transitionDuration);
				mFetusAnimationView.startTransitionOn(transitionDuration, animationState);
				
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
				
				setCurrentScreen(SCREEN_FETUS);
			}
		}
		
		private void transitionFetusSmallAfi()
		{
			// Pick the start state from the animation preference.
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionFetusSmallAfi(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else // smaller animation isn't being used.
			{
				transitionFetusSmallAfi(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Neither the flipper nor the panels move here; only the fetus animation gives way to the
		 * small AFI animation.
		 */
		private void transitionFetusSmallAfi(int animationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				mFetusAnimationView.startTransitionOff(transitionDuration);
				mAfiSmallAnimationView.startTransitionOn(transitionDuration, animationState);
				
				setCurrentScreen(SCREEN_SMALL_AFI);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		private void transitionSmallAfiLargeAfi()
		{
			if (mPreferences.getPlayLargeAnimations())
			{
				transitionSmallAfiLargeAfi(TouchAnimationView.PLAYING, TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
			else if (mPreferences.getPlaySmallAnimations())
			{
				transitionSmallAfiLargeAfi(TouchAnimationView.UNBUFFERED, TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionSmallAfiLargeAfi(TouchAnimationView.UNBUFFERED, TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * The caller's choices work out like this. With the large setting on, full is PLAYING and
		 * small is UNBUFFERED: the small view is unbuffered at once, and the full view sits
		 * BUFFERED until the scroll ends, then plays. With large off and small on, full is
		 * UNBUFFERED and small is PLAYING: the small view waits BUFFERED and goes back to PLAYING
		 * when the scroll ends. The end listener applies both final states.
		 */
		private void transitionSmallAfiLargeAfi(int fullAfiState, int smallAfiState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				if (smallAfiState == TouchAnimationView.UNBUFFERED)
				{
					mAfiSmallAnimationView.setState(TouchAnimationView.UNBUFFERED);
				}
				else
				{
					mAfiSmallAnimationView.setState(TouchAnimationView.BUFFERED);
				}
				
				if (fullAfiState != TouchAnimationView.UNBUFFERED)
				{
					mAfiFullAnimationView.setState(TouchAnimationView.BUFFERED);
				}
				
				StatefulAnimationListener loadAfiAnimationListener = new StatefulAnimationListener(fullAfiState)
				{
					@Override public void onAnimationEnd(Animation animation)
					{
						mAfiFullAnimationView.setState(mState);
						mAfiSmallAnimationView.setState(smallAfiState);
					}
				};
				
				mBiometryDisplay.startTransitionOff(transitionDuration);
				mAfiTitle.startTransitionOn(transitionDuration);
				mDatesWeightsTable.startTransitionOff(transitionDuration);
				mAfiInfoTable.startTransitionOn(transitionDuration);
				// Moves to flipper child 4, with the scroll listener that applies the final
				// animation states.
				mFlipper.scrollLeft(4, transitionDuration, loadAfiAnimationListener);
				setCurrentScreen(SCREEN_FULL_AFI);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		/**
		 * The small setting picks the fetus state, because the fetus view is the one that plays on
		 * the general screen.
		 */
		private void transitionLargeAfiGeneral()
		{
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionLargeAfiGeneral(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else // smaller animation isn't being used.
			{
				transitionLargeAfiGeneral(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Undoes the AFI layout: the divider goes up, the AFI title and table go out, the dates
		 * table comes in, and the fetus animation replaces small AFI. The full AFI view is
		 * unbuffered at once rather than after the scroll.
		 */
		private void transitionLargeAfiGeneral(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				transitionLowerDividerUp(transitionDuration);
				mAfiTitle.startTransitionOff(transitionDuration);
				mDatesWeightsTable.startTransitionOn(transitionDuration);
				mAfiInfoTable.startTransitionOff(transitionDuration);
				mAfiSmallAnimationView.startTransitionOff(transitionDuration);
				mFetusAnimationView.startTransitionOn(transitionDuration, startAnimationState);
				mAfiFullAnimationView.setState(TouchAnimationView.UNBUFFERED);
				mFlipper.scrollRight(0, transitionDuration);
				setCurrentScreen(SCREEN_GENERAL);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		/**
		 * Same preference mapping as transitionSmallAfiLargeAfi, since both arrive at the full AFI
		 * screen.
		 */
		private void transitionGeneralLargeAfi()
		{
			if (mPreferences.getPlayLargeAnimations())
			{
				transitionGeneralLargeAfi(TouchAnimationView.PLAYING, TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
			else if (mPreferences.getPlaySmallAnimations())
			{
				transitionGeneralLargeAfi(TouchAnimationView.UNBUFFERED, TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionGeneralLargeAfi(TouchAnimationView.UNBUFFERED, TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Reaches full AFI straight from general. Unlike the small-AFI route, it also slides the
		 * divider down and swaps the fetus for the small AFI view, which stays visible on the full
		 * AFI screen; the AFI title uses the overload without a duration.
		 */
		private void transitionGeneralLargeAfi(int fullAfiAnimationState, int smallAfiAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				transitionLowerDividerDown(transitionDuration);
				mAfiTitle.startTransitionOn();
				mDatesWeightsTable.startTransitionOff(transitionDuration);
				mAfiInfoTable.startTransitionOn(transitionDuration);
				mFetusAnimationView.startTransitionOff(transitionDuration);
				mAfiSmallAnimationView.startTransitionOn(transitionDuration, smallAfiAnimationState);
				
				// Set the full AFI animation state once the scroll has finished.
				StatefulAnimationListener loadAfiAnimationListener = new StatefulAnimationListener(fullAfiAnimationState)
				{
					@Override public void onAnimationEnd(Animation animation)
					{
						mAfiFullAnimationView.setState(mState);
					}
				};
				
				if (fullAfiAnimationState != TouchAnimationView.UNBUFFERED)
				{
					mAfiFullAnimationView.setState(TouchAnimationView.BUFFERED);
				}
				mFlipper.scrollLeft(4, transitionDuration, loadAfiAnimationListener);
				
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
				setCurrentScreen(SCREEN_FULL_AFI);
			}
		}
		
		private void transitionEmbryoGeneral()
		{
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionEmbryoGeneral(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else // smaller animation isn't being used.
			{
				transitionEmbryoGeneral(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Reverses transitionGeneralEmbryo: the flipper goes back to child 0, the biometry display
		 * goes out, the divider goes up and the fetus replaces the embryo.
		 */
		private void transitionEmbryoGeneral(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{				
				mFlipper.scrollUp(0, transitionDuration);
				mBiometryDisplay.startTransitionOff(transitionDuration);
				mEmbryoAnimationView.startTransitionOff(transitionDuration);
				mFetusAnimationView.startTransitionOn(transitionDuration, startAnimationState);
				transitionLowerDividerUp(transitionDuration);

				setCurrentScreen(SCREEN_GENERAL);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{		
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		private void transitionFetusEmbryo()
		{
			// Pick the start state from the animation preference.
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionFetusEmbryo(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionFetusEmbryo(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Reverses transitionEmbryoFetus, moving the flipper up to child 1.
		 */
		private void transitionFetusEmbryo(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				mFlipper.scrollUp(1, transitionDuration);
				mFetusAnimationView.startTransitionOff(transitionDuration);
				mEmbryoAnimationView.startTransitionOn(transitionDuration, startAnimationState);
				setCurrentScreen(SCREEN_EMBRYO);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		private void transitionSmallAfiFetus()
		{
			// Pick the start state from the animation preference.
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionSmallAfiFetus(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionSmallAfiFetus(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Reverses transitionFetusSmallAfi, with no panel or flipper changes.
		 */
		private void transitionSmallAfiFetus(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				mAfiSmallAnimationView.startTransitionOff(transitionDuration);
				mFetusAnimationView.startTransitionOn(transitionDuration, startAnimationState);
				setCurrentScreen(SCREEN_FETUS);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		private void transitionFullAfiSmallAfi()
		{
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionFullAfiSmallAfi(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionFullAfiSmallAfi(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Brings back the small AFI layout: biometry display and dates table in, AFI title and
		 * table out, flipper to child 2. When the small view will play, it is held BUFFERED and
		 * set to its start state only when the scroll ends.
		 */
		private void transitionFullAfiSmallAfi(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				// Listener is to wait until the animation is finished to restart the small afi view.
				StatefulAnimationListener restartSmallAnimationListener = new StatefulAnimationListener(startAnimationState)
				{
					@Override public void onAnimationEnd(Animation animation)
					{
						mAfiSmallAnimationView.setState(mState);
					}
				};
				if (startAnimationState != TouchAnimationView.UNBUFFERED)
				{
					mAfiSmallAnimationView.setState(TouchAnimationView.BUFFERED);
				}
				mAfiTitle.startTransitionOff(transitionDuration);
				mBiometryDisplay.startTransitionOn(transitionDuration);
				mDatesWeightsTable.startTransitionOn(transitionDuration);
				mAfiInfoTable.startTransitionOff(transitionDuration);
				mFlipper.scrollRight(2, transitionDuration, restartSmallAnimationListener);
				setCurrentScreen(SCREEN_SMALL_AFI);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		private void transitionFetusGeneral()
		{
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionFetusGeneral(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionFetusGeneral(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Two forced steps of half the duration each: fetus to embryo with the embryo unbuffered
		 * so it does not play on the way through, then embryo to general after the first half.
		 * With 750 ms that is 375 + 375, and the lock is released at 750. An odd duration drops a
		 * millisecond: 751 gives 375 + 375.
		 */
		private void transitionFetusGeneral(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				// Go to the embryo screen first, then on to the general screen halfway through.
				int duration = transitionDuration / 2;
				transitionFetusEmbryo(TouchAnimationView.UNBUFFERED, duration, true);
				// TransitionRunnable carries the state and step length into the delayed step.
				mRoot.postDelayed(new TransitionRunnable(startAnimationState, duration)
				{
					public void run()
					{
						transitionEmbryoGeneral(mAnimationState, mDuration, true);
					}
				}, duration);
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		private void transitionSmallAfiGeneral()
		{
			if (mPreferences.getPlaySmallAnimations())
			{
				transitionSmallAfiGeneral(TouchAnimationView.PLAYING, TRANSITION_LENGTH, false);
			}
			else
			{
				transitionSmallAfiGeneral(TouchAnimationView.UNBUFFERED, TRANSITION_LENGTH, false);
			}
		}
		
		/**
		 * Three forced steps: one third of the time goes from small AFI to fetus with the fetus
		 * buffered, and the remaining two thirds pass to transitionFetusGeneral, which halves them
		 * again. With 750 ms that is 250 to fetus, 250 to embryo and 250 to general, with the lock
		 * released at 750.
		 */
		private void transitionSmallAfiGeneral(int startAnimationState, int transitionDuration, boolean force)
		{
			if (force || lockTransitioning())
			{
				int transitionStartDelay = transitionDuration / 3;
				transitionSmallAfiFetus(TouchAnimationView.BUFFERED, transitionStartDelay, true);
				
				mRoot.postDelayed(new TransitionRunnable(startAnimationState, transitionDuration - transitionStartDelay)
				{
					public void run()
					{
						transitionFetusGeneral(mAnimationState, mDuration, true);
					}
				}, transitionStartDelay);
				
				if (!force)
				{
					mRoot.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							releaseTransitioning();
						}
					}, transitionDuration);
				}
			}
		}
		
		/**
		 * Keeps mDisplayingName in step with which of the two views is shown; the text watchers
		 * and newPatient read it to decide whether to swap.
		 */
		private void transitionCopyrightPatientName(int duration)
		{
			mCopyright.startTransitionOff(duration);
			mNameLayout.startTransitionOn(duration);
			mDisplayingName = true;
		}
		
		private void transitionPatientNameCopyright(int duration)
		{
			mCopyright.startTransitionOn(duration);
			mNameLayout.startTransitionOff(duration);
			mDisplayingName = false;
		}
		
		/**
		 * Brings the upper divider view in and sends the lower one out, using the slide animations
		 * built in setupDividerAnimations.
		 */
		private void transitionLowerDividerUp(int duration)
		{
			mUpperLowerDivider.startTransitionOn(duration);
			mLowerLowerDivider.startTransitionOff(duration);
		}
		
		private void transitionLowerDividerDown(int duration)
		{
			mUpperLowerDivider.startTransitionOff(duration);
			mLowerLowerDivider.startTransitionOn(duration);
		}
		
		/**
		 * The id is a Popup ordinal from bindFieldToDialog. Integer and decimal fields get a
		 * numeric dialog capped at the Popup's max, preloaded with the current value and written
		 * back on Set. Date fields get a titled date picker that uses the shared mDateSetListener,
		 * and any other type gets a dialog offering to quit.
		 */
		@Override
		protected Dialog onCreateDialog(int id) 
		{
			Dialog retDialog = null;
			final Popup popUpField = Popup.values()[id];
			
			if (popUpField != null)
			{
				// Save the current screen position of the popUp field
				final int[] location = new int[2];
				// The field's on-screen y is captured before the dialog exists, so the dialog can
				// be placed relative to it.
				findViewById(popUpField.view).getLocationOnScreen(location);
				final int offsetY = location[1];
				
				// Create the appropriate dialog
				if (popUpField.field.type == FieldType.INTEGER)
				{
					IntegerDialog.Builder builder = new IntegerDialog.Builder(this);
					
					builder.setTitle(popUpField.title);
					builder.setMaxValue((int) popUpField.max);

					// Add the button, handle when it's clicked.
					builder.setPositiveButton("Set", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
							// Only Set writes a value; Cancel leaves the field untouched.
							mPatientInfo.editIntegerField(popUpField.field, ((IntegerDialog) dialog).getCurrentValue());
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							
							dialog.cancel();
						}
					});
					
					retDialog = builder.create();
					/* Position the popup relative to the popUp field; 375 is the offset in pixels
					 * subtracted from the field's screen position.
					 */
					WindowManager.LayoutParams params = retDialog.getWindow().getAttributes(); 
					// Example: a field at screen y 900 gives params.y 525.
					params.y = offsetY - 375;
					retDialog.getWindow().setAttributes(params); 					
					
					
					((IntegerDialog) retDialog).setCurrentValue(mPatientInfo.getIntegerFieldValue(popUpField.field));
				} 
				else
				{
					
					// The integer check reads the field's own type, while this check and the date
					// check ask mPatientInfo.
					if (mPatientInfo.getFieldType(popUpField.field) == FieldType.DECIMAL)
					{
						FloatDialog.Builder builder = new FloatDialog.Builder(this);

						builder.setMaxValue(popUpField.max);
						builder.setTitle(popUpField.title);

						// Add the button, handle when it's clicked.
						builder.setPositiveButton("Set", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
								mPatientInfo.editDecimalField(popUpField.field, ((FloatDialog) dialog).getCurrentValue());
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.cancel();
							}
						});

						retDialog = builder.create();
						/* Position the popup relative to the popUp field; 150 is the offset in pixels
						 * subtracted from the field's screen position.
						 */
						WindowManager.LayoutParams params = retDialog.getWindow().getAttributes(); 
						// Example: a field at screen y 900 gives params.y 750.
						params.y = offsetY - 150;
						retDialog.getWindow().setAttributes(params); 

						((FloatDialog) retDialog).setCurrentValue(mPatientInfo.getDecimalFieldValue(popUpField.field));
					}
					else if (mPatientInfo.getFieldType(popUpField.field) == FieldType.DATE)
					{
						Date date = mPatientInfo.getDateFieldValue(popUpField.field);
						// A field with no date yet holds FieldType.INVALID_DATE, and the picker
						// then opens on today.
						if (date.equals(FieldType.INVALID_DATE))
						{
							date = new Date();
						}
						// Date.getYear counts from 1900, hence the addition; getMonth is
						// zero-based, which matches the picker.
						retDialog = new TitledDatePickerDialog(this, mDateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate(), popUpField.title);
					}
					else
					{
						// Reached only for a field type that none of the branches handle; Yes
						// finishes the activity and No just closes the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage( "Unknown type for dialog: [" + id + "] type:[" + mPatientInfo.getFieldType(popUpField.field) + "] would you like to quit this application?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();

							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						retDialog = builder.create();
					}
				}
			}
			return retDialog;
		}
		
		
		////////////////////////////////////////
		// Inner classes                      //
		////////////////////////////////////////
		
		private class PreferenceChangedListener implements Preferences.PreferencesListener 
		{
			/**
			 * Both callbacks are empty because every transition and startAppropriateAnimation read
			 * mPreferences when they run, so a changed setting takes effect on the next transition
			 * or restart.
			 */
			@Override
			public void onPlaySmallChange(boolean newValue) 
			{
			}
			
			@Override
			public void onPlayLargeChange(boolean newValue) 
			{
			}
		}
		
		/**
		 * A base class for simple implementations of the OnGestureListener interface.
		 */
		private class SimpleOnGestureListenerAdapter extends GestureDetector.SimpleOnGestureListener 
		{
			/**
			 * Every callback returns false, so subclasses override only the gestures they handle
			 * and the rest are reported as unhandled.
			 */
			@Override
			public boolean onDown(MotionEvent e) 
			{
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) 
			{
				return false;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY)
			{
				return false;
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return false;
			}
		}
		
		/**
		 * Handles touches that reach the activity. It returns true for down, single tap, double
		 * tap and scroll so the gesture is kept, and turns a fling into a move through the
		 * five-screen cycle.
		 */
		private class ScreenGestureListener extends AbacusOB.SimpleOnGestureListenerAdapter 
		{	
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				
				return true;
			}
			
			@Override
			public boolean onDown(MotionEvent e) 
			{
				
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY)
			{
				return transition(e1, e2);
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY)
			{
				
				return true;
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				
				return true;
			}
			
			private boolean transition(MotionEvent e1, MotionEvent e2)
			{
				// Both events must exist, and a fling whose start y is greater than its end y
				// counts as upward. Example: on the general screen, 500 to 200 gives 300, so the
				// fling is up and general goes to embryo; equal y counts as down. The result is
				// true either way, even when the lock turns the transition into a no-op.
				if (e1 != null && e2 != null)
				{
					if (e1.getY() - e2.getY() > 0) // gesture up
					{
						switch (getCurrentScreen())
						{
						case SCREEN_GENERAL:
							transitionGeneralEmbryo();
							break;
						case SCREEN_EMBRYO:
							transitionEmbryoFetus();
							break;
						case SCREEN_FETUS:
							transitionFetusSmallAfi();
							break;
						case SCREEN_SMALL_AFI:
							transitionSmallAfiLargeAfi();
							break;
						case SCREEN_FULL_AFI:
							transitionLargeAfiGeneral();
							break;
						}
					}
					else // gesture down
					{
						switch (getCurrentScreen())
						{
						case SCREEN_GENERAL:
							transitionGeneralLargeAfi();
							break;
						case SCREEN_EMBRYO:
							transitionEmbryoGeneral();
							break;
						case SCREEN_FETUS:
							transitionFetusEmbryo();
							break;
						case SCREEN_SMALL_AFI:
							transitionSmallAfiFetus();
							break;
						case SCREEN_FULL_AFI:
							transitionFullAfiSmallAfi();
							break;
						}
					}
				}
				return true;
			}
		}
		
		/**
		 * Only onDelay does anything, logging the delay and returning false; the other callbacks
		 * are empty.
		 */
		private class AnimationEventListener implements TouchAnimationView.AnimationListener
		{
			@Override
			public void onFinish()
			{
	
			}
			@Override
			public void onStop()
			{
	
			}
			@Override
			public void onStart()
			{
	
			}
			@Override
			public void onRepeat()
			{
	
			}
			@Override
			public boolean onDelay()
			{
				Log.d(getPackageName(), "Animation Delayed.");
				return false;
			}
		}
		
		/**
		 * Touch-down on the title returns to the general screen by the route that matches the
		 * current screen; on the general screen it does nothing.
		 */
		private class TitleListener extends SimpleOnGestureListenerAdapter
		{
			
			@Override
			public boolean onDown(MotionEvent e)
			{
				switch (getCurrentScreen())
				{
					case SCREEN_FULL_AFI:
						transitionLargeAfiGeneral();
						break;
					case SCREEN_SMALL_AFI:
						transitionSmallAfiGeneral();
						break;
					case SCREEN_FETUS:
						transitionFetusGeneral();
						break;
					case SCREEN_EMBRYO:
						transitionEmbryoGeneral();
						break;
				}
				return true;
			}
		}
		
		/**
		 * A runnable used to help keep track of the AnimationState that should be used when the runnable actually
		 * starts the animation.
		 */
		private class TransitionRunnable implements Runnable
		{
			/**
			 * Read by the run methods of the anonymous subclasses; fixed at construction, so the
			 * delayed step uses the values chosen when it was scheduled.
			 */
			protected int mAnimationState;
			protected int mDuration;
			
			public TransitionRunnable(int animationState, int duration)
			{
				mAnimationState = animationState;
				mDuration = duration;
			}
			
			/**
			 * Empty here; every use overrides it.
			 */
			public void run()
			{
				
			}
		}
		
		private class LoadDeleteListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				// When no row is selected the id is PatientSearchView.INVALID_ID, and only a toast
				// is shown.
				int pid = mSearchView.getSelectedPatientPrimaryId();
				if (pid == PatientSearchView.INVALID_ID)
				{
					makeToast("You must select a patient to delete.");
				}
				else
				{
					deletePatient(pid, mSearchView.getSelectedPatientName(), false);
				}
			}
		}
		
		private class LoadDismissListener implements PopupWindow.OnDismissListener
		{
			@Override
			public void onDismiss()
			{
				// Restarts whichever animation was stopped when the popup opened.
				startAppropriateAnimation();
			}
		}
		
		private class LoadLoadListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				// After the load starts, which may first ask for confirmation, the popup is
				// dismissed; the animation restarts in either case.
				int pid = mSearchView.getSelectedPatientPrimaryId();
				if (pid == PatientSearchView.INVALID_ID)
				{
					makeToast("You must select a patient to load.");
				}
				else
				{
					loadPatient(pid, false);
					mSearchView.dismiss();
				}
				startAppropriateAnimation();
			}
		}
		
		private class LoadQueryListener implements PatientSearchView.SearchQueryHandler
		{
			
			@Override
			public Cursor query(String pid, String lastName, String firstName)
			{
				// The search view calls this with the typed id and names and shows the Cursor that
				// the manager returns.
				return mPatientInfo.findPatients(pid, lastName, firstName);
			}
			
		}
		/**
		 * An animation listener that carries an animation state for use when the animation ends.
		 */
		private class StatefulAnimationListener extends AnimationListenerAdapter
		{
			/**
			 * State captured when the listener is built; subclasses apply it in onAnimationEnd
			 * once a flipper scroll ends.
			 */
			int mState;
			
			public StatefulAnimationListener(int state)
			{
				mState = state;
			}
		}
	
}
