// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication), which no registry
// serves in a support-library build: the result of a sign-in; the tree reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
