// Stand-in for React Native's TurboModule marker: no JavaScript engine binds to it here.
package com.facebook.react.turbomodule.core.interfaces

interface TurboModule
