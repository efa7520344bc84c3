/*
 * A bare checked exception with no message or cause, declared by background task work.
 */
package com.quatalor.app.exception;

public class AppException extends Exception {
}
