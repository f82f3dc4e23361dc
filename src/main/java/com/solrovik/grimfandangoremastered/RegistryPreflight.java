package com.solrovik.grimfandangoremastered;

import java.io.File;

/** Checks the folder that holds the saved language and the engine's settings before start-up. */
final class RegistryPreflight {
    private RegistryPreflight() {}

    /** Returns null when the folder exists, or can be made, and can be written; else the text for the user. */
    static String check(File directory, boolean ru) {
        if (directory != null && (directory.isDirectory() || directory.mkdirs())
                && directory.canWrite()) {
            return null;
        }
        return ru ? "Хранилище недоступно: игра не может сохранить настройки."
                : "Storage is unavailable: the game cannot save its settings.";
    }
}
