package jobs

/** A job that owns child jobs. */
interface ParentJob
