/* Stand-in for the Unity engine's libmain.so (host): UnityPlayerActivity loads it; it holds no engine. */
int unity_main_loaded(void) { return 1; }
