package inapp

/**
 * Receives the self-handled campaigns the app asked for.
 */
interface SelfHandledCallback

/**
 * Receives a self-handled in-app chosen for the app to show.
 */
interface InAppCallback

/**
 * Listens for nudges being shown.
 */
interface NudgeListener

/**
 * Controls whether in-apps are shown for now.
 */
class DisplayControl
