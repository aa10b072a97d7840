package com.velteren.field;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_afin_synthetic = 0x7f090000;
    private mipmap() {}
  }

  public static final class plurals {
    public static int pending_work_count = 0x7f0a0000;
    private plurals() {}
  }

  public static final class string {
    public static int accepted_by_core = 0x7f0b0000;
    public static int assignment_due = 0x7f0b0005;
    public static int assignment_purpose = 0x7f0b0006;
    public static int assignment_subject = 0x7f0b0007;
    public static int assignment_title = 0x7f0b0008;
    public static int attention_access_denied = 0x7f0b0009;
    public static int attention_conflict = 0x7f0b000a;
    public static int attention_invalid_transition = 0x7f0b000b;
    public static int attention_malformed = 0x7f0b000c;
    public static int attention_retryable = 0x7f0b000d;
    public static int attention_revoked = 0x7f0b000e;
    public static int attention_save_failed = 0x7f0b000f;
    public static int attention_title = 0x7f0b0010;
    public static int attention_validation = 0x7f0b0011;
    public static int cancel = 0x7f0b0019;
    public static int complete_visit = 0x7f0b001c;
    public static int confirm_pause = 0x7f0b001d;
    public static int diagnostic_reference = 0x7f0b0020;
    public static int environment_banner = 0x7f0b0022;
    public static int locked_blank_content = 0x7f0b0094;
    public static int no_pending_work = 0x7f0b0068;
    public static int offline_explanation = 0x7f0b006a;
    public static int pause_reason_default = 0x7f0b006b;
    public static int pause_reason_title = 0x7f0b006c;
    public static int pause_visit = 0x7f0b006d;
    public static int resume_visit = 0x7f0b0070;
    public static int saved_locally_pending = 0x7f0b0071;
    public static int scenario_accepted = 0x7f0b0072;
    public static int scenario_conflict = 0x7f0b0073;
    public static int scenario_malformed = 0x7f0b0074;
    public static int scenario_revoked = 0x7f0b0075;
    public static int scenario_timeout = 0x7f0b0076;
    public static int scenario_title = 0x7f0b0077;
    public static int scenario_validation = 0x7f0b0078;
    public static int screen_title = 0x7f0b0079;
    public static int session_detail = 0x7f0b007b;
    public static int session_label = 0x7f0b007c;
    public static int start_visit = 0x7f0b007e;
    public static int sync_conflict = 0x7f0b0084;
    public static int sync_in_progress = 0x7f0b0085;
    public static int sync_malformed = 0x7f0b0086;
    public static int sync_never = 0x7f0b0087;
    public static int sync_now = 0x7f0b0088;
    public static int sync_retryable = 0x7f0b0089;
    public static int sync_revoked = 0x7f0b008a;
    public static int sync_title = 0x7f0b008b;
    public static int sync_validation_failed = 0x7f0b008c;
    public static int synthetic_scenario_help = 0x7f0b008d;
    public static int task_accepted = 0x7f0b008f;
    public static int task_complete_local = 0x7f0b0090;
    public static int task_in_progress = 0x7f0b0091;
    public static int task_not_started = 0x7f0b0092;
    public static int task_paused = 0x7f0b0093;
    private string() {}
  }

  public static final class style {
    public static int Theme_AfinField = 0x7f0c0009;
    private style() {}
  }

  public static final class color {
    public static int afin_navy = 0x7f030000;
    public static int afin_surface = 0x7f030001;
    private color() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;
    public static int data_extraction_rules = 0x7f0e0001;
    public static int network_security_config = 0x7f0e0002;
    private xml() {}
  }
}
