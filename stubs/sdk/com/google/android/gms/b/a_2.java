// Stand-in for Play services' task completion listener, under the obfuscated names the project
// uses: a(task) is called once the task is complete.
package com.google.android.gms.b;

public interface a_2 {

    void a(b task);
}
