/* Stand-in for the Unity engine's libunity.so (host): UnityPlayerActivity loads it; it holds no engine. */
int unity_engine_loaded(void) { return 1; }
