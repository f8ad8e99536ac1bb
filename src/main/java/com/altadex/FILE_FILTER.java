package com.altadex;

/**
 * Selects which entries a file listing returns. Each value picks one kind of file.
 */
public enum FILE_FILTER {

    /**
     * Retorna todos os arquivos, independente do tipo
     */
    ALL_FILES,
    /**
     * Retorna somente diretórios
     */
    DIRECTORY_ONLY,
    /**
     * Retorna somente imagens
     */
    IMAGE_ONLY,
    /**
     * Retorna somente vídeos
     */
    VIDEO_ONLY,
    /**
     * Retorna somente áudio
     */
    AUDIO_ONLY,
    /**
     * Retorna somente arquivos coff
     */
    COFF_ONLY,
    /**
     * Retorna somente arquivos dcoff
     */
    DCOFF_ONLY,
    /**
     * Retorna somente arquivos de texto
     */
    TXT_ONLY
}
