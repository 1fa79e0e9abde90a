/**
 * The SMS-* attributes of the JAD, written by JadConfigLoader. A field starts at GameConfig's value
 * where GameConfig holds the same setting.
 */
final class Settings {
	public static boolean touchscreen;
	/**
	 * SMS-ScreenMode: 1 is kept, while an out-of-range value such as 7 gives 2.
	 */
	public static int screenMode = GameConfig.screenModeIndex;
	public static boolean lockScreenMode;
	public static boolean isNokiaS40;
	public static boolean enableSmsHeader;
	public static boolean useUtf8Encoding;
	public static boolean useCommandBar;
	public static boolean softkeyOkOnLeft;
	public static boolean removeSelectSoftkey;
	/**
	 * SMS-SoftkeyXOffsetFromBorders, trimmed and possibly negative; the shipped JAD gives 2.
	 */
	public static int softkeyXOffset;
	/**
	 * SMS-PlatformRequestType: an out-of-range value such as 9 gives 0.
	 */
	public static int platformRequestType;
	/**
	 * SMS-PlatformRequestAction: 3 is kept, an out-of-range value such as -1 gives 1.
	 */
	public static int platformRequestAction;
	public static boolean concatenateAliasAndUnlock;
	public static boolean useAlphaBanners;
	public static boolean useLegalTextDuringBuyScreen = GameConfig.showLegalText;
	public static int[] legalTextCarriers;
	public static boolean useBuyNowText = GameConfig.showBuyNowText;
	public static boolean useWapOption = GameConfig.showWapOption;
	public static boolean useOptionalLogo = GameConfig.showLogo;
	public static boolean showMoreCountries = GameConfig.showMoreCountries;
	public static int demoTrials = GameConfig.demoTrialCount;
	/**
	 * SMS-SplashTime; an absent or malformed value such as 12x keeps the prior value.
	 */
	public static int splashTime = GameConfig.splashDuration;
	public static int splashBackgroundColor = GameConfig.splashColor;
	/**
	 * SMS-RmsNames, split on semicolons with spaces kept inside names; a trailing semicolon adds
	 * no entry, and the shipped JAD's second name is options.
	 */
	public static String[] rmsNames;
	public static boolean callBuyScreenAfterRestore = GameConfig.restoreBuyScreen;
	public static boolean useDemoCustomTimerTask = GameConfig.useDemoTimerTask;
	public static boolean keepResourcesLoaded = GameConfig.keepResources;
	public static boolean highlightLastMenuOption = GameConfig.highlightLastMenu;
	public static boolean notDrawOtherOperators = GameConfig.hideOperators;
	public static boolean languageSelectionMenu = GameConfig.languageMenu;
	public static boolean clearTheScreen = GameConfig.clearScreen;
	public static boolean getGlClubLegalLinkFromJad = GameConfig.glClubLegal;
	/**
	 * SMS-HasGLClub: a value starting with 0 makes it false, any other, even an empty one, true.
	 */
	public static boolean hasGlClub = GameConfig.hasGlClub;
	public static boolean hasBogof = GameConfig.hasBogof;
	public static boolean useFakeSmsForUnlock = GameConfig.useFakeSms;
	public static boolean usePauseAppInPlayGame = GameConfig.usePauseApp;
	public static boolean useFakeSmsSent;
	public static boolean forceUppercase = GameConfig.forceUppercase;
	public static boolean forceUppercaseButtons = GameConfig.forceUppercaseButtons;
	public static int[] glClubReadAcceptCarriers;
	public static boolean glClubRedirectToMoreLegal = GameConfig.glClubRedirect;
	/**
	 * SMS-UsePriceTextOnGetButtonForCarriers, split on semicolons: 1;22;3 gives three entries, one
	 * bad entry keeps the prior array, and the text null gives an empty one.
	 */
	public static int[] priceTextGetCarriers;
}
