/*
 * Copies application descriptor (JAD) attributes into static Settings fields when
 * initializeFromJad runs. Each attribute is read through getAppProperty on GloftZOM2.instance, so
 * that instance must be set first, and each attribute found is logged through
 * SmsWrapperCanvas.log. The typed readers throw when an attribute is missing or malformed.
 * initializeFromJad wraps every setting in its own try block, so a bad attribute only leaves its
 * own field unchanged and the remaining ones are still read. Lists are ";"-separated and cut by a
 * local split rather than a library call.
 */
import javax.microedition.midlet.MIDlet;

public class JadConfigLoader {

	// Any value that does not start with "0" counts as true.
	private static boolean getBooleanProperty(String propertyToRead) throws Exception {
		// The cast means GloftZOM2.instance must be a MIDlet; getAppProperty returns null for an
		// absent attribute, and that becomes an exception the caller logs.
		String propertyString = ((MIDlet) GloftZOM2.instance).getAppProperty(propertyToRead);

		if (propertyString == null) {
			throw new Exception("Property " + propertyToRead + " not present in jad file.");
		}
		// Only values that are found are logged, and the raw text is logged before it is
		// interpreted.
		SmsWrapperCanvas.log("Property " + propertyToRead + " is present in jad file. Value " + propertyString + ".");

		// So "0" and "0x" read false, while "1", "true", "false" and an empty value all read true.
		return !propertyString.startsWith("0");
	}

	private static int getIntProperty(String propertyToRead) throws Exception {
		String propertyString = ((MIDlet) GloftZOM2.instance).getAppProperty(propertyToRead);

		if (propertyString == null) {
			throw new Exception("Property " + propertyToRead + " not present in jad file.");
		}

		try {
			SmsWrapperCanvas.log("Property " + propertyToRead + " is present in jad file. Value " + propertyString + ".");

			// Only this reader trims the value, so " 3 " gives 3, while "abc" becomes an exception
			// naming the property.
			return Integer.parseInt(propertyString.trim());
		} catch (NumberFormatException e) {
			// The NumberFormatException is replaced by a plain Exception, so the log shows only
			// the property name.
			throw new Exception("Property " + propertyToRead + " is not a valid integer.");
		}
	}

	// Reads a ";"-separated list of integers; "null..." or an empty value gives an empty array.
	private static int[] getIntArrayProperty(String propertyToRead) throws Exception {
		String propertyString = ((MIDlet) GloftZOM2.instance).getAppProperty(propertyToRead);
		if (propertyString == null) {
			throw new Exception("Property " + propertyToRead + " not present in jad file.");
		}
		SmsWrapperCanvas.log("Property " + propertyToRead + " is present in jad file. Value " + propertyString + ".");

		int[] result;

		// The null and empty tests see the untrimmed value, while split sees the trimmed one.
		if ((propertyString.startsWith("null")) || (propertyString.equals(""))) {
			result = new int[0];
		} else {
			String[] split = split(propertyString.trim(), ";");
			// With "1;2;", split returns 2 slots, so result has 2 entries.
			result = new int[split.length];
			for (int i = 0; i < split.length; i++) {
				try {
					// Items are not trimmed, so "310;311" gives {310, 311}, but "310; 311" and
					// "310;;311" throw on " 311" or on the empty item.
					result[i] = Integer.parseInt(split[i]);
				} catch (NumberFormatException e) {
					throw new Exception("Property " + propertyToRead + " has a not valid integer.");
				}
			}
		}

		return result;
	}

	private static String[] getStringArrayProperty(String propertyToRead) throws Exception {
		String propertyString = ((MIDlet) GloftZOM2.instance).getAppProperty(propertyToRead);
		if (propertyString == null) {
			throw new Exception("Property " + propertyToRead + " not present in jad file.");
		}
		SmsWrapperCanvas.log("Property " + propertyToRead + " is present in jad file. Value " + propertyString + ".");

		// Besides an empty value, a bare pair of quotes, with or without a trailing ";", also
		// means an empty list.
		if ((propertyString.startsWith("null")) || (propertyString.equals("")) || (propertyString.equals("\"\"")) || (propertyString.equals("\"\";"))) {
			return new String[0];
		}

		// "a;b;" yields {"a", "b"}, since split drops a single trailing delimiter.
		return split(propertyString.trim(), ";");
	}

	// Splits target at every occurrence of delim.
	private static String[] split(String target, String delim) {
		int occurrences = 0;
		// position starts at -1 so that the first search begins at index 0.
		int position = -1;
		// This first pass only sizes the array. For "1;22;3" it finds 2 delimiters, giving 3
		// slots; a delimiter at the end adds none, so "1;22;3;" gives 3 as well.
		while ((position = target.indexOf(delim, position + 1)) != -1) {
			occurrences++;
		}
		String[] split = new String[target.endsWith(delim) ? occurrences : occurrences + 1];
		int count = 0;
		int index = 0;
		// Each delimiter closes one piece: for "1;22;3" the delimiters at 1 and 4 give "1" and
		// "22" and leave index at 5; "1;;2" or a leading ";" yields empty pieces.
		while ((position = target.indexOf(delim, index)) != -1) {
			split[count++] = target.substring(index, position++);
			index = position;
		}
		int len = target.length();
		// The text after the last delimiter, "3" here, fills the final slot; with a trailing
		// delimiter, index equals len and nothing is added.
		if ((index < len) && (count < split.length)) {
			split[count] = target.substring(index, len);
		}

		return split;
	}

	public static void initializeFromJad()
    {
        SmsWrapperCanvas.log("+SMSWrapperConfigFileInitializer.initializeFromJad()");
        try
        {
            Settings.touchscreen = getBooleanProperty("SMS-IsTouchscreen");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            // Values 0 to 2 are stored as given and any other integer falls back to 2, so 7 gives
            // screenMode 2; a missing or non-numeric value skips the switch entirely.
            switch(getIntProperty("SMS-ScreenMode"))
            {
            case 0:
                Settings.screenMode = 0;
                break;

            case 1:
                Settings.screenMode = 1;
                break;

            case 2:
                Settings.screenMode = 2;
                break;

            default:
                Settings.screenMode = 2;
                break;
            }
        }
        catch(Exception e)
        {
            SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            // Each boolean setting below follows getBooleanProperty: only a value starting with
            // "0" turns it off.
            Settings.lockScreenMode = getBooleanProperty("SMS-LockScreenMode");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            Settings.isNokiaS40 = getBooleanProperty("SMS-IsNokiaS40");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            Settings.enableSmsHeader = getBooleanProperty("SMS-EnableSMSHeader");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            Settings.useUtf8Encoding = getBooleanProperty("SMS-UseUTF8Encoding");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            Settings.useCommandBar = getBooleanProperty("SMS-UseCommandBar");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            Settings.softkeyOkOnLeft = getBooleanProperty("SMS-SoftkeyOKOnLeft");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            Settings.removeSelectSoftkey = getBooleanProperty("SMS-RemoveSelectSoftkey");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            // Read as a plain integer with no range check, so a negative offset passes through.
            Settings.softkeyXOffset = getIntProperty("SMS-SoftkeyXOffsetFromBorders");
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            // Out-of-range request types fall back to 0, so -1 gives 0.
            switch(getIntProperty("SMS-PlatformRequestType"))
            {
            case 0:
                Settings.platformRequestType = 0;
                break;

            case 1:
                Settings.platformRequestType = 1;
                break;

            case 2:
                Settings.platformRequestType = 2;
                break;

            default:
                Settings.platformRequestType = 0;
                break;
            }
        }
        catch(Exception e)
        {
        	SmsWrapperCanvas.log(e.getMessage());
        }

        try
        {
            // The action accepts 0 to 3 and anything else falls back to 1, unlike the request
            // type, whose default is 0.
            switch(getIntProperty("SMS-PlatformRequestAction"))
            {
            case 0:
                Settings.platformRequestAction = 0;
                break;

            case 1:
                Settings.platformRequestAction = 1;
                break;

            case 2:
                Settings.platformRequestAction = 2;
                break;

            case 3:
                Settings.platformRequestAction = 3;
                break;

            default:
                Settings.platformRequestAction = 1;
                break;
            }
        }
		catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.concatenateAliasAndUnlock = getBooleanProperty("SMS-ConcatenateALIASandUNLOCK");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.useAlphaBanners = getBooleanProperty("SMS-UseAlphaBanners");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.useLegalTextDuringBuyScreen = getBooleanProperty("SMS-UseLegalTextDuringBuyScreen");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			// An empty or "null" value gives an empty array and replaces any earlier list, while a
			// missing attribute keeps the earlier list.
			Settings.legalTextCarriers = getIntArrayProperty("SMS-UseLegalTextDuringBuyScreenForCarriers");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.useBuyNowText = getBooleanProperty("SMS-UseBuyNowTextInBuyScreen");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			// Unlike the other settings, a failure here is dropped without a log line.
			Settings.useWapOption = getBooleanProperty("SMS-UseWAPOptionInCountrySelection");
		} catch (Exception e) {
		}

		try {
			Settings.useOptionalLogo = getBooleanProperty("SMS-UseOptionalLogo");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.showMoreCountries = getBooleanProperty("SMS-ShowMoreCountriesWhenAutoDetected");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			// Demo trials, splash time and splash color are taken as plain decimal integers; a
			// color written in hex, such as "0xFF0000", fails parseInt and leaves the field
			// unchanged.
			Settings.demoTrials = getIntProperty("SMS-DemoTrials");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.splashTime = getIntProperty("SMS-SplashTime");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.splashBackgroundColor = getIntProperty("SMS-SplashBackgroundColor");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			// Each name keeps any spaces around it, because only the whole value is trimmed and
			// the split pieces are not.
			Settings.rmsNames = getStringArrayProperty("SMS-RmsNames");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.callBuyScreenAfterRestore = getBooleanProperty("SMS-CallBuyScreenAfterRestore");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.useDemoCustomTimerTask = getBooleanProperty("SMS-UseDemoCustomTimerTask");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.keepResourcesLoaded = getBooleanProperty("SMS-KeepResourcesLoaded");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.highlightLastMenuOption = getBooleanProperty("SMS-HighlightLastMenuSelectedOption");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}


		try {
			Settings.notDrawOtherOperators = getBooleanProperty("SMS-NotDrawOtherOperators");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}


		try {
			Settings.languageSelectionMenu = getBooleanProperty("SMS-LanguageSelectionMenu");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.clearTheScreen = getBooleanProperty("SMS-ClearTheScreen");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.getGlClubLegalLinkFromJad = getBooleanProperty("SMS-GetGLClubLegalLinkFromJad");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.hasGlClub = getBooleanProperty("SMS-HasGLClub");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.hasBogof = getBooleanProperty("SMS-HasBOGOF");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.useFakeSmsForUnlock = getBooleanProperty("SMS-UseFakeSMSForUnlock");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.usePauseAppInPlayGame = getBooleanProperty("SMS-UsePauseAppInPlayGameMethod");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.useFakeSmsSent = getBooleanProperty("SMS-UseFakeSMSSent");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.forceUppercase = getBooleanProperty("SMS-ForceUppercase");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.forceUppercaseButtons = getBooleanProperty("SMS-ForceUppercaseButtons");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			// Same list format as the legal-text carriers: ";"-separated integers with no spaces.
			Settings.glClubReadAcceptCarriers = getIntArrayProperty("SMS-UseGLClubReadAndAcceptButtonForCarriers");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			Settings.glClubRedirectToMoreLegal = getBooleanProperty("SMS-GlClubRedirectToMoreLegalPage");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

		try {
			// One malformed item discards the whole list and keeps the previous Settings value,
			// because the exception comes before the assignment.
			Settings.priceTextGetCarriers = getIntArrayProperty("SMS-UsePriceTextOnGetButtonForCarriers");
		} catch (Exception e) {
			SmsWrapperCanvas.log(e.getMessage());
		}

        // The closing log line is written even when every read failed, since no exception escapes
        // the try blocks above.
        SmsWrapperCanvas.log("-SMSWrapperConfigFileInitializer.initializeFromJad()");
    }
}
