class SmsWrapperCanvas {

	// Writes one line of the wrapper's log to standard output.
	static void log(String message) {
		System.out.println(message);
	}
}
