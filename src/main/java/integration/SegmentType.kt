package integration

/**
 * Partner integrations whose ids the SDK keeps.
 */
enum class SegmentType { SEGMENT, M_PARTICLE }
