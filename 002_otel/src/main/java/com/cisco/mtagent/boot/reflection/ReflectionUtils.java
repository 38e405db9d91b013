package com.cisco.mtagent.boot.reflection;

/** The agent's reflection helper, handed to TraceTracking; nothing of it is called yet. */
public class ReflectionUtils {}
