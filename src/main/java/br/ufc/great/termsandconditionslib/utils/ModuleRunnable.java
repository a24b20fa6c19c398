package br.ufc.great.termsandconditionslib.utils;

import java.io.Serializable;

/**
 * A procedure the caller hands in as a serializable extra, run on accept, decline, or when the
 * analytics check box is marked or unmarked.
 */
public interface ModuleRunnable extends Runnable, Serializable {
}
