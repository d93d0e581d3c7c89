// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** An operation that runs only its plug-ins' events and changes no data. */
public class Donothing extends FormOperate {
}
