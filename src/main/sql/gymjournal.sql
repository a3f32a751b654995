-- The predefined database copied from assets on first launch (DatabaseOpenHelper.DB_NAME).
-- Tables as the ORMLite entities define them, at DB_VERSION 5. The resource-name columns name
-- strings, drawables and colours in src/main/res.
PRAGMA user_version = 5;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE `exercises` (
    `exercise_id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `title` VARCHAR NOT NULL,
    `title_res_id` VARCHAR NOT NULL,
    `updated_title` VARCHAR,
    `usage_amount` INTEGER DEFAULT 0,
    `is_zero_weight_possible` SMALLINT DEFAULT 0 NOT NULL,
    `is_custom_exercise` SMALLINT DEFAULT 0 NOT NULL,
    UNIQUE (`title`), UNIQUE (`title_res_id`));

CREATE TABLE `body_parts` (
    `part_id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `name` VARCHAR NOT NULL,
    `name_res_id` VARCHAR NOT NULL,
    `main_image_res_id` VARCHAR NOT NULL,
    `affected_part_image_res_id` VARCHAR NOT NULL,
    `color_res_id` VARCHAR NOT NULL,
    UNIQUE (`name`), UNIQUE (`name_res_id`), UNIQUE (`main_image_res_id`),
    UNIQUE (`affected_part_image_res_id`));

CREATE TABLE `exercise_body_parts` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `exercise_id` INTEGER REFERENCES exercises (exercise_id) ON DELETE CASCADE,
    `part_id` INTEGER REFERENCES body_parts (part_id) ON DELETE CASCADE);

CREATE TABLE `workouts` (
    `workout_id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `date` BIGINT NOT NULL,
    `duration_seconds` INTEGER NOT NULL,
    `is_finished` SMALLINT DEFAULT 0 NOT NULL);

CREATE TABLE `workout_exercises` (
    `workout_exercise_id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `workout_id` REFERENCES workouts(workout_id) ON DELETE CASCADE,
    `exercise_id` REFERENCES exercises(exercise_id) ON DELETE CASCADE);

CREATE TABLE `sets` (
    `set_id` INTEGER PRIMARY KEY AUTOINCREMENT,
    `workout_exercise_id` REFERENCES workout_exercises(workout_exercise_id) ON DELETE CASCADE,
    `reps` INTEGER DEFAULT 0,
    `weight` INTEGER DEFAULT 0);

INSERT INTO body_parts (part_id, name, name_res_id, main_image_res_id, affected_part_image_res_id, color_res_id) VALUES
    (1, 'abs', 'body_part_abs', 'body_part_abs_main', 'body_part_abs_affected', 'body_part_abs_color'),
    (2, 'back', 'body_part_back', 'body_part_back_main', 'body_part_back_affected', 'body_part_back_color'),
    (3, 'biceps', 'body_part_biceps', 'body_part_biceps_main', 'body_part_biceps_affected', 'body_part_biceps_color'),
    (4, 'chest', 'body_part_chest', 'body_part_chest_main', 'body_part_chest_affected', 'body_part_chest_color'),
    (5, 'legs', 'body_part_legs', 'body_part_legs_main', 'body_part_legs_affected', 'body_part_legs_color'),
    (6, 'triceps', 'body_part_triceps', 'body_part_triceps_main', 'body_part_triceps_affected', 'body_part_triceps_color');

INSERT INTO exercises (exercise_id, title, title_res_id, is_zero_weight_possible) VALUES
    (1, 'crunches', 'exercise_crunches', 1),
    (2, 'hanging leg raises', 'exercise_hanging_leg_raises', 1),
    (3, 'deadlift', 'exercise_deadlift', 0),
    (4, 'pull-ups', 'exercise_pull_ups', 1),
    (5, 'barbell row', 'exercise_barbell_row', 0),
    (6, 'barbell curl', 'exercise_barbell_curl', 0),
    (7, 'hammer curl', 'exercise_hammer_curl', 0),
    (8, 'bench press', 'exercise_bench_press', 0),
    (9, 'dumbbell flyes', 'exercise_dumbbell_flyes', 0),
    (10, 'push-ups', 'exercise_push_ups', 1),
    (11, 'squat', 'exercise_squat', 0),
    (12, 'leg press', 'exercise_leg_press', 0),
    (13, 'lunges', 'exercise_lunges', 1),
    (14, 'dips', 'exercise_dips', 1),
    (15, 'skull crushers', 'exercise_skull_crushers', 0);

INSERT INTO exercise_body_parts (exercise_id, part_id) VALUES
    (1, 1), (2, 1),
    (3, 2), (4, 2), (5, 2),
    (6, 3), (7, 3),
    (8, 4), (9, 4), (10, 4), (10, 6),
    (11, 5), (12, 5), (13, 5),
    (14, 6), (15, 6);
