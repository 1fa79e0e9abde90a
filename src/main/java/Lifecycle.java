class Lifecycle {

	// Called when the canvas is hidden: whatever plays is stopped.
	static void onHide() {
		TileEngine.stopAllSounds();
	}
}
